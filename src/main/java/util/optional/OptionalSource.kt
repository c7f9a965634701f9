/*
 * A ValueSource whose values may be null.
 */
package util.optional

import util.source.ValueSource

interface OptionalSource<out T : Any?> : ValueSource<T?>
