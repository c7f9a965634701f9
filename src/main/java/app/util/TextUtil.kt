/*
 * Joins URL parts: joinUrl("a/", "/b") and joinUrl("a", "b") both give "a/b".
 */
package app.util

object TextUtil {

    /** Joins a base URL and a path with exactly one "/" between them. */
    @JvmStatic
    fun joinUrl(baseUrl: String, path: String): String =
        baseUrl.trimEnd('/') + "/" + path.trimStart('/')
}
