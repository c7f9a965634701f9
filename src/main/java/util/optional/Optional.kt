/*
 * Holds a value that may be absent. empty() always returns one shared instance cast to the
 * requested type, which works because that instance holds no value. getOrThrow throws
 * NoSuchElementException when empty.
 */
package util.optional

import java.util.NoSuchElementException

class Optional<T : Any> private constructor(private val value: T?) {

    fun getOrThrow(): T {
        return value ?: throw NoSuchElementException("No value present")
    }

    fun isPresent(): Boolean = value != null

    fun getOrNull(): T? {
        return value
    }

    companion object OptionalFactory {
        private val EMPTY = Optional<Any>(null)

        @Suppress("UNCHECKED_CAST")
        fun <T : Any> empty(): Optional<T> = EMPTY as Optional<T>

        fun <T : Any> of(value: T): Optional<T> = Optional(value)
    }
}
