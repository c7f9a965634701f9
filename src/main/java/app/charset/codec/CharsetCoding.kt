/*
 * Adapts java.nio charset decoders and encoders to kotlinx-io sources and sinks. decodeToString
 * hands the byte limit to the decode function from ktor-io, and encodeTo drives encodeChunk over
 * the text until the whole range is consumed. encodeToChunks collects the output in a new Buffer.
 */
@file:OptIn(kotlinx.io.InternalIoApi::class)
package app.charset.codec

import kotlinx.io.Buffer
import kotlinx.io.Sink
import kotlinx.io.Source
import io.ktor.utils.io.charsets.decode
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder

public fun CharsetDecoder.decodeToString(
    input: Source,
    byteLimit: Int = Int.MAX_VALUE,
): String {
    // Sizes the builder to at most the byte limit, so the value fits Int. With the default limit
    // and 10 buffered bytes, capacity is 10.
    val builderCapacity = minOf(
        byteLimit.toLong(),
        input.buffer.size
    )
    // The capacity is only a starting size; the builder grows when decoding yields more chars.
    val builder = StringBuilder(builderCapacity.toInt())
    decode(input, builder, byteLimit)
    return builder.toString()
}

public fun CharsetEncoder.encodeToChunks(
    text: CharSequence,
    startIndex: Int = 0,
    endIndex: Int = text.length,
): Source = Buffer().also { output ->
    encodeTo(output, text, startIndex, endIndex)
}

public fun CharsetEncoder.encodeTo(
    output: Sink,
    text: CharSequence,
    startIndex: Int,
    endIndex: Int,
) {
    // An empty or reversed range encodes nothing.
    if (startIndex >= endIndex) return
    var cursorIndex = startIndex
    do {
        val consumedChars = encodeChunk(text, cursorIndex, endIndex, output)
        // Fails with IllegalStateException on a negative count. encodeChunk always consumes the
        // whole range, so the loop runs once.
        check(consumedChars >= 0)
        cursorIndex += consumedChars
    } while (cursorIndex < endIndex)
}
