/*
 * Encodes a whole range in one pass and reports every char as consumed.
 */
package app.charset.codec

import java.nio.CharBuffer
import java.nio.charset.CharsetEncoder
import kotlinx.io.Sink
import kotlinx.io.write

// Own form of ktor-io's internal CharsetEncoder.encodeImpl, which CharsetCoding.kt's encodeTo loop calls.

/** Encodes input[fromIndex, toIndex) into dst and returns the number of chars consumed. */
internal fun CharsetEncoder.encodeChunk(input: CharSequence, fromIndex: Int, toIndex: Int, dst: Sink): Int {
    // Encodes the range in one call, which resets the encoder first; it throws
    // CharacterCodingException when the encoder's actions report bad input.
    dst.write(encode(CharBuffer.wrap(input, fromIndex, toIndex)))
    return toIndex - fromIndex
}
