/*
 * Generic helpers that return their argument unchanged.
 */
package app.util2

object PassThrough {
    fun <T> identity(input: T): T = input
    fun <T> echo(instance: T): T = instance
}
