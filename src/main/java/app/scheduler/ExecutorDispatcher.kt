/*
 * Adapts a CoroutineScheduler into a coroutine dispatcher that also serves as an Executor; the
 * scheduler is built once from the constructor's pool sizes, keep-alive and name. Regular dispatch
 * submits non-fair, dispatchYield submits with fair = true, and submit passes the caller's
 * taskContext and fairness flags through unchanged. close shuts down that same scheduler.
 */
package app.scheduler

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ExecutorCoroutineDispatcher

@OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)
open class ExecutorDispatcher(
    private val corePoolSize: Int,
    private val maxPoolSize: Int,
    private val idleWorkerKeepAliveNs: Long,
    private val schedulerName: String
) : ExecutorCoroutineDispatcher() {
    private var scheduler = createExecutor()

    private fun createExecutor(): CoroutineScheduler {
        return CoroutineScheduler(corePoolSize, maxPoolSize, idleWorkerKeepAliveNs, schedulerName)
    }

    override val executor: Executor get() = scheduler
    override fun close() = scheduler.close()
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        scheduler.dispatch(block)
    }

    override fun dispatchYield(context: CoroutineContext, block: Runnable) {
        scheduler.dispatch(block, fair = true)
    }

    fun submit(runnable: Runnable, taskContext: Boolean, fair: Boolean) {
        scheduler.dispatch(runnable, taskContext, fair)
    }
}
