/*
 * Declares a function type whose operator invoke takes three arguments.
 */
package app.functions

import kotlin.Function

// invoke() 方法带有参数数量 3
internal interface Function3<in P1, in P2, in P3, out R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3): R
}
