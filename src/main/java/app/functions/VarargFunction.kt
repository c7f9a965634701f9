package app.functions

import kotlin.jvm.internal.o_2
import u5.g

// invoke() 方法可变数量的参数
internal interface VarargFunction<out R> : g<R>, o_2<R> {
    /**
     * The argument count is not fixed; arguments arrive as one Array<Any?>.
     */
    fun invoke(vararg p: Any?): R
}
