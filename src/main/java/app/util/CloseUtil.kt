/*
 * Closes a resource while another error may be pending. A close failure is added as suppressed
 * instead of replacing that error.
 */
package app.util

fun closeSuppressed(closeable: AutoCloseable?, e: Throwable?) {
    if (closeable == null) {
        return
    }
    if (e == null) {
        // With no pending error, an exception from close propagates to the caller.
        closeable.close()
        return
    }
    try {
        closeable.close()
    } catch (closeException: Throwable) {
        e.addSuppressed(closeException)
    }
}
