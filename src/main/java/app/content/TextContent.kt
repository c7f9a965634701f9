/*
 * Sends a string as a byte-array body. It encodes the string once, at construction, with the
 * content type's charset or UTF-8, so bytes() and length share one array.
 */
package app.content

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.charset

class TextContent(

    private val text: String,
    final override val contentType: ContentType,
    private val status: HttpStatusCode? = null
) : OutgoingContent.ByteArrayContent() {
    // 按 contentType 中声明的字符集编码，缺省为 UTF-8
    private val bytes: ByteArray = text.toByteArray(contentType.charset() ?: Charsets.UTF_8)

    override fun bytes(): ByteArray {
        return bytes

    }

    override fun toString(): String = "TextContent[$contentType] \"" + text.take(30) + "\""
    /**
     * Counts bytes, not characters: "é" in UTF-8 gives 2.
     */
    override val length: Long get() = bytes.size.toLong()
}
