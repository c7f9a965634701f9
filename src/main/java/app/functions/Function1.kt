package app.functions

import u5.g

// invoke() 方法带有参数数量 1
internal interface Function1<in P1, out R> : g<R> {
    /**
     * P1 is contravariant, so Function1<Any, R> accepts any argument type.
     */
    operator fun invoke(p1: P1): R
}
