/*
 * Decodes UTF-8 text from kotlinx-io buffers. When the requested bytes all fit in the head
 * segment, it reads that segment's array directly; otherwise it copies them into a byte array
 * first. The Source helpers first load the needed bytes into the source's buffer.
 */
@file:OptIn(kotlinx.io.InternalIoApi::class)
package io.text

import kotlinx.io.Buffer
import kotlinx.io.Source
import kotlinx.io.readByteArray

private fun readUtf8Count(buffer: Buffer, count: Long): String {
    if (count == 0L)
        return ""
    val head = buffer.head ?: throw IllegalStateException("Unreacheable")
    checkUnsafeAccess()
    // Fast path: the requested bytes all lie in the head chunk
    if (head.size() >= count) {
        val data = head.sharedData(allowChange = true)
        val pos = head.pos()
        val s = data.decodeToString(
            pos, minOf(head.limit(), pos + count.toInt())
        )
        buffer.skip(count)
        return s
    }
    return buffer.readByteArray(count.toInt()).decodeToString()
}

fun Buffer.readUtf8() = readUtf8Count(this, size)

fun Source.readAllUtf8(): String {
    // Loads everything until the source is exhausted, so buffer.size is then the whole remaining
    // input.
    request(Long.MAX_VALUE)
    return readUtf8Count(buffer, buffer.size)
}

fun Source.readUtf8Count(count: Long): String {
    // Throws EOFException when fewer than count bytes can be loaded.
    require(count)
    return readUtf8Count(buffer, count)
}
