/*
 * Routes IO coroutine work to the shared Default dispatcher and marks every task with taskContext
 * true; yields are submitted fair. Requests for parallelism below MAX_POOL_SIZE use the base
 * implementation, while larger ones reuse this dispatcher or a named wrapper.
 */
package app.scheduler

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
internal object IoDispatcher : CoroutineDispatcher() {
    override fun dispatch(context: CoroutineContext, block: Runnable) =
        Default.submit(block, true, false)

    override fun dispatchYield(context: CoroutineContext, block: Runnable) =
        Default.submit(block, true, true)

    override fun limitedParallelism(parallelism: Int, name: String?): CoroutineDispatcher {
        parallelism.checkParallelism()
        if (parallelism >= MAX_POOL_SIZE) return namedOrThis(name)
        return super.limitedParallelism(parallelism, name)
    }

    override fun toString(): String = "Dispatchers.IO"
}
