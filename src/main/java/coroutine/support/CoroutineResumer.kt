/*
 * Starts or resumes coroutines through their context's interceptor in cancellable mode. Any
 * failure thrown while dispatching becomes a failed completion of the given continuation and is
 * also rethrown to the caller. The opt-in is needed for resumeCancellableWith from
 * kotlinx.coroutines internals.
 */
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
package coroutine.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import coroutine.support.internal.DispatchException
import kotlinx.coroutines.internal.resumeCancellableWith

object CoroutineResumer {
    // Unwraps a DispatchException to its cause, fails the continuation with it and rethrows it.
    private fun Continuation<*>.dispatcherFailure(exception: Throwable) {
        var cause = exception
        if (cause is DispatchException) {
            cause = cause.cause
        }
        val failure = Result.failure<Nothing>(cause)
        resumeWith(failure)
        throw cause
    }

    fun <T> (suspend () -> T).startCancellable(fCont: Continuation<T>) {
        try {
            // Creates the coroutine without interception, then wraps it with the context's
            // interceptor so that its first step goes through the dispatcher.
            val intercepted = this.createCoroutineUnintercepted(fCont).intercepted()
            intercepted.resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            fCont.dispatcherFailure(e)
        }
    }

    fun <T, O> (suspend O.() -> T).startCancellableWithReceiver(obj: O, fCont: Continuation<T>) {
        try {
            val intercepted = this.createCoroutineUnintercepted(obj, fCont).intercepted()
            intercepted.resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            fCont.dispatcherFailure(e)
        }
    }

    /**
     * Resumes caller with Unit, but reports a dispatch failure to resultCont, which can be a
     * different continuation.
     */
    fun resumeCancellableUnit(caller: Continuation<Unit>, resultCont: Continuation<*>) {
        try {
            caller.intercepted().resumeCancellableWith(Result.success(Unit))
        } catch (e: Throwable) {
            resultCont.dispatcherFailure(e)
        }
    }

}
