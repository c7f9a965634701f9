/*
 * Exposes the head segment of a kotlinx-io Buffer as a read-only view, using only the public
 * unsafe API.
 */
package io.text

import kotlinx.io.Buffer
import kotlinx.io.unsafe.UnsafeBufferOperations
import kotlinx.io.UnsafeIoApi

// Own forms of the Buffer internals BufferUtil reads.

/** A read-only look at the head segment's bytes [pos, limit) of a buffer. */
internal class SegmentView(private val data: ByteArray, private val pos: Int, private val limit: Int) {
    fun size(): Int = limit - pos
    fun pos(): Int = pos
    fun limit(): Int = limit
    /**
     * allowChange is not consulted; the same array is returned every time.
     */
    fun sharedData(allowChange: Boolean): ByteArray = data
}

/** The head segment of this buffer, or null when it is empty (kotlinx-io keeps Buffer.head internal). */
@OptIn(UnsafeIoApi::class)
internal val Buffer.head: SegmentView?
    get() {
        if (exhausted()) return null
        var view: SegmentView? = null
        // The block returns 0, so no bytes are consumed; readFromHead runs it before returning, so
        // view is set by the next line.
        UnsafeBufferOperations.readFromHead(this) { data, pos, limit -> view = SegmentView(data, pos, limit); 0 }
        return view
    }

/** Segment data is only read through the public unsafe API, which needs no access check on the JVM. */
internal fun checkUnsafeAccess() {}
