/*
 * Declares a function type whose operator invoke takes one argument.
 */
package app.functions

import kotlin.Function

// invoke() 方法带有参数数量 1
internal interface Function1<in P1, out R> : Function<R> {
    operator fun invoke(p1: P1): R
}
