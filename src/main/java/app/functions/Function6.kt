/*
 * Declares a function type whose operator invoke takes six arguments, returning R.
 */
package app.functions

import kotlin.Function

// invoke() 方法带有参数数量 6
internal interface Function6<in P1, in P2, in P3, in P4, in P5, in P6, out R> : Function<R> {
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4, p5: P5, p6: P6): R
}
