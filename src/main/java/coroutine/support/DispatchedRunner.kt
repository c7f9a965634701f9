/*
 * Runs suspend blocks on the calling thread without dispatching. startUndispatched installs the
 * coroutine's thread context, runs the block up to its first suspension, and completes the
 * continuation itself if the block finishes at once. The two ScopeCoroutine helpers share
 * resumeWithResult and differ only in whether a timeout belonging to the scope is rethrown.
 */
package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import coroutine.support.internal.DebugProbes
import coroutine.support.internal.CompletedExceptionally
import coroutine.support.internal.DispatchException
import coroutine.support.internal.ScopeTimeoutException
import coroutine.support.internal.ScopeCoroutine
import coroutine.support.internal.ThreadContext
import coroutine.support.internal.JobStates

object DispatchedRunner {
    @Suppress("UNCHECKED_CAST")
    fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, fCont: Continuation<T>) {
        var result: Any?
        val cont = DebugProbes.probeCoroutineCreated(fCont)

        try {
            val context = cont.context
            val old = ThreadContext.updateThreadContext(context, null)
            try {
                DebugProbes.probeCoroutineResumed(cont)
                result = startCoroutineUninterceptedOrReturn(receiver, cont)
            } finally {
                // Restored in finally, so the caller's thread context comes back even when the
                // block throws.
                ThreadContext.restoreThreadContext(context, old)
            }
        } catch (t: Throwable) {
            // A DispatchException is unwrapped so the continuation receives the underlying cause.
            val failure = Result.failure<T>(if (t is DispatchException) t.cause else t)
            cont.resumeWith(failure)
            return
        }

        // COROUTINE_SUSPENDED means the block will resume cont itself later; any other value is
        // its finished result.
        if (result !== COROUTINE_SUSPENDED) {
            val finalResult = Result.success<T>(result as T)
            cont.resumeWith(finalResult)
        }
    }

    fun <T, R> ScopeCoroutine<T>.resumeDispatchedWith(value: R, op: suspend (R) -> T): Any? {
        return resumeWithResult(this, true, value, op)
    }

    fun <T, R> ScopeCoroutine<T>.resumeUndispatchedWith(value: R, op: suspend (R) -> T): Any? {
        return resumeWithResult(this, false, value, op)
    }

    // Runs op in place and completes cont with its outcome; returns COROUTINE_SUSPENDED while it is not done yet.
    private fun <T, R> resumeWithResult(cont: ScopeCoroutine<T>, dispatched: Boolean, value: R, op: suspend (R) -> T): Any? {
        val result: Any? = try {
            op.startCoroutineUninterceptedOrReturn(value, cont)
        } catch (e: DispatchException) {
            cont.completeWithException(e)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }

        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

        // Completion may have to wait for child jobs, in which case the caller suspends and the
        // outcome is delivered later.
        val state = cont.makeCompletingOnce(result)
        return if (state === JobStates.COMPLETING_WAITING_CHILDREN) {
            COROUTINE_SUSPENDED
        } else {
            cont.afterCompletionUndispatched()
            if (state is CompletedExceptionally) {
                // A dispatched resume always rethrows. An undispatched resume hides only this
                // coroutine's own ScopeTimeoutException: it throws the op's exception if op
                // failed, and otherwise returns op's result.
                if (dispatched || cont.notOwnTimeout(state.cause)) {
                    throw state.cause
                }
                if (result is CompletedExceptionally) {
                    throw result.cause
                }
                result
            } else {
                JobStates.unboxState(state)
            }
        }
    }

    /**
     * Marks the scope completing with the unwrapped cause, then throws that cause out of
     * resumeWithResult, because a sibling catch clause does not intercept it.
     */
    private fun ScopeCoroutine<*>.completeWithException(e: DispatchException): Nothing {
        val cause = CompletedExceptionally(e.cause)
        makeCompleting(cause)
        throw e.cause
    }

    /**
     * True unless cause is a ScopeTimeoutException raised for this same coroutine.
     */
    private fun ScopeCoroutine<*>.notOwnTimeout(cause: Throwable): Boolean {
        return cause !is ScopeTimeoutException || cause.coroutine != this
    }

}
