/*
 * Charset malformed-input exception whose message is the given text, with the input length fixed
 * at 0.
 */
package app.charset.codec

import java.nio.charset.MalformedInputException

public open class MalformedMessageException(
    message: String,
) : MalformedInputException(0) {
    private val _message: String = message

    override val message: String?
        get() = _message
}
