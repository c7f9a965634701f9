package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.h_2
import kotlinx.coroutines.c0_2
import kotlinx.coroutines.c1
import kotlinx.coroutines.f3_2
import kotlinx.coroutines.internal.k0_2
import kotlinx.coroutines.internal.v0_2
import kotlinx.coroutines.l2

object DispatchedRunner {
    @Suppress("UNCHECKED_CAST")
    fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, fCont: Continuation<T>) {
        var result: Any?
        val cont = h_2.a(fCont)

        try {
            val context = cont.context
            val old = v0_2.updateThreadContext(context, null)
            try {
                h_2.b(cont)
                result = startCoroutineUninterceptedOrReturn(receiver, cont)
            } finally {
                v0_2.restoreThreadContext(context, old)
            }
        } catch (t: Throwable) {
            val failure = Result.failure<T>(if (t is c1) t.cause else t)
            cont.resumeWith(failure)
            return
        }

        if (result !== COROUTINE_SUSPENDED) {
            val finalResult = Result.success<T>(result as T)
            cont.resumeWith(finalResult)
        }
    }

    fun <T, R> k0_2<T>.resumeDispatchedWith(value: R, op: suspend (R) -> T): Any? {
        return resumeWithResult(this, true, value, op)
    }

    fun <T, R> k0_2<T>.resumeUndispatchedWith(value: R, op: suspend (R) -> T): Any? {
        return resumeWithResult(this, false, value, op)
    }

    // Runs op in place and completes cont with its outcome; returns COROUTINE_SUSPENDED while it is not done yet.
    private fun <T, R> resumeWithResult(cont: k0_2<T>, dispatched: Boolean, value: R, op: suspend (R) -> T): Any? {
        val result: Any? = try {
            op.startCoroutineUninterceptedOrReturn(value, cont)
        } catch (e: c1) {
            cont.completeWithException(e)
        } catch (e: Throwable) {
            c0_2(e)
        }

        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

        val state = cont.makeCompletingOnce(result)
        return if (state === l2.b) {
            COROUTINE_SUSPENDED
        } else {
            cont.afterCompletionUndispatched()
            if (state is c0_2) {
                if (dispatched || cont.isNotCancelledByJob(state.a)) {
                    throw state.a
                }
                if (result is c0_2) {
                    throw result.a
                }
                result
            } else {
                l2.h(state)
            }
        }
    }

    private fun k0_2<*>.completeWithException(e: c1): Nothing {
        val cause = c0_2(e.cause)
        makeCompleting(cause)
        throw e.cause
    }

    private fun k0_2<*>.isNotCancelledByJob(cause: Throwable): Boolean {
        return cause !is f3_2 || cause.b != this
    }

}
