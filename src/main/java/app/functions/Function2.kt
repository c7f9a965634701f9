/*
 * Declares a function type whose operator invoke takes two arguments.
 */
package app.functions

import kotlin.Function

// invoke() 方法带有参数数量 2
internal interface Function2<in P1, in P2, out R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2): R
}
