/*
 * Supplies the small types and helpers the coroutine.support code needs from coroutine machinery:
 * exception and completion holders, a scope coroutine contract, pass-through debug probes and
 * identity state unboxing. ThreadContext is the one part with real behaviour: updateThreadContext
 * installs every ThreadContextElement of a context and returns their previous states.
 * restoreThreadContext must later receive that result, for the same context, to put those states
 * back.
 */
package coroutine.support.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ThreadContextElement

// Own forms of the kotlin-stdlib and kotlinx.coroutines internals that the copies in coroutine.support use.

/** A failure thrown by a dispatcher while dispatching; its cause is what the coroutine failed with. */
internal class DispatchException(override val cause: Throwable) : Exception(cause)

/** A completion state that holds the exception the coroutine ended with. */
internal open class CompletedExceptionally(@JvmField val cause: Throwable)

/** A timeout raised by the scope coroutine it belongs to. */
internal class ScopeTimeoutException(message: String, @JvmField val coroutine: Any?) : CancellationException(message)

/** A coroutine that completes a scope with the result of its block. */
abstract class ScopeCoroutine<in T> : Continuation<T> {
    abstract fun makeCompletingOnce(proposedUpdate: Any?): Any?
    abstract fun makeCompleting(proposedUpdate: Any?): Boolean
    open fun afterCompletionUndispatched() {}
}

internal object JobStates {
    /** Returned by makeCompletingOnce while children still have to complete. */
    val COMPLETING_WAITING_CHILDREN = Any()

    /** The final value of a completed state; this package keeps states unboxed. */
    fun unboxState(state: Any?): Any? = state
}

/** Debug probe hooks; without a debug agent the stdlib's do nothing either. */
internal object DebugProbes {
    /**
     * Returns completion itself, so no probe wrapper is ever put around it.
     */
    fun <T> probeCoroutineCreated(completion: Continuation<T>): Continuation<T> = completion
    fun probeCoroutineResumed(frame: Continuation<*>) {}
}

/** Installs the context's ThreadContextElements on the current thread and restores them afterwards. */
internal object ThreadContext {
    /**
     * The fold walks the context in element order and pairs each element with the state it
     * replaced; a context with no such elements yields an empty list, so restoring it does
     * nothing.
     */
    fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? =
        context.fold(ArrayList<Pair<ThreadContextElement<Any?>, Any?>>()) { states, element ->
            @Suppress("UNCHECKED_CAST")
            if (element is ThreadContextElement<*>) (element as ThreadContextElement<Any?>).let { states.add(it to it.updateThreadContext(context)) }
            states
        }

    /**
     * Restores in reverse, so the element installed last is undone first; an oldState not made by
     * updateThreadContext fails the cast.
     */
    @Suppress("UNCHECKED_CAST")
    fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
        (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed().forEach { (element, old) -> element.restoreThreadContext(context, old) }
    }
}
