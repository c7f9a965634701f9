/*
 * Empties a StringBuilder in place via setLength(0) and returns the same builder for chaining.
 */
package text.util

fun StringBuilder.clearBuilder(): StringBuilder = apply { setLength(0) }
