/*
 * Concrete MalformedMessageException subclass that only forwards its message.
 */
package app.charset.codec

public class DefaultMalformedMessageException(message: String) : MalformedMessageException(message)
