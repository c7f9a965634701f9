/*
 * Declares a function type whose operator invoke takes four arguments.
 */
package app.functions

import kotlin.Function

// invoke() 方法带有参数数量 4
internal interface Function4<in P1, in P2, in P3, in P4, out R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
