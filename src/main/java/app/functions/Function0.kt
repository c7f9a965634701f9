/*
 * Declares a function type whose operator invoke takes no arguments.
 */
package app.functions

import kotlin.Function

// invoke() 方法带有参数数量 0
internal interface Function0<out R> : Function<R> {
    operator fun invoke(): R
}
