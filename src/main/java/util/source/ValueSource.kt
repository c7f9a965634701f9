package util.source

/**
 * Something that hands out values of type T; OptionalSource narrows it to values that may be null.
 */
interface ValueSource<out T>
