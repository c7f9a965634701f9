package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.c1
import kotlinx.coroutines.internal.l_2

object CoroutineResumer {
    // Unwraps a c1 to its cause, fails the continuation with it and rethrows it.
    private fun Continuation<*>.resumeWithExceptionKeepT(exception: Throwable) {
        var cause = exception
        if (cause is c1) {
            cause = cause.cause
        }
        val failure = Result.failure<Nothing>(cause)
        resumeWith(failure)
        throw cause
    }

    fun <T> (suspend () -> T).startCancellable(fCont: Continuation<T>) {
        try {
            val intercepted = this.createCoroutineUnintercepted(fCont).intercepted()
            l_2.resumeCancellableWith(intercepted, Result.success(Unit))
        } catch (e: Throwable) {
            fCont.resumeWithExceptionKeepT(e)
        }
    }

    fun <T, O> (suspend O.() -> T).startCancellableWithReceiver(obj: O, fCont: Continuation<T>) {
        try {
            val intercepted = this.createCoroutineUnintercepted(obj, fCont).intercepted()
            l_2.resumeCancellableWith(intercepted, Result.success(Unit))
        } catch (e: Throwable) {
            fCont.resumeWithExceptionKeepT(e)
        }
    }

    fun resumeCancellableUnit(caller: Continuation<Unit>, resultCont: Continuation<*>) {
        try {
            l_2.resumeCancellableWith(caller.intercepted(), Result.success(Unit))
        } catch (e: Throwable) {
            resultCont.resumeWithExceptionKeepT(e)
        }
    }

}
