/*
 * Declares a function type whose invoke takes any number of nullable arguments.
 */
package app.functions

import kotlin.jvm.internal.FunctionBase
import kotlin.Function

// invoke() 方法可变数量的参数
internal interface VarargFunction<out R> : Function<R>, FunctionBase<R> {
    fun invoke(vararg p: Any?): R
}
