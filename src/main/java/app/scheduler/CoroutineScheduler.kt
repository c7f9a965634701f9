/*
 * Runs coroutine blocks on a plain ThreadPoolExecutor and supplies the small helpers the
 * scheduling copies in this package rely on: pool sizes, naming, a parallelism check and a
 * renaming wrapper for dispatchers. Default is an ExecutorDispatcher given CORE_POOL_SIZE,
 * MAX_POOL_SIZE and a 60-second keep-alive. Every dispatch wraps its block in a BlockTask and
 * queues it FIFO for daemon workers. close shuts the pool down, and after that the executor
 * refuses new work.
 */
package app.scheduler

import java.io.Closeable
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

// Own forms of the kotlinx.coroutines scheduling internals the copies in this package use (the library keeps them internal).

internal val CORE_POOL_SIZE: Int = maxOf(2, Runtime.getRuntime().availableProcessors())
/**
 * (1 shl 21) - 2 is 2,097,150. CoroutineScheduler never lets the maximum fall below the core size,
 * through maxOf.
 */
internal val MAX_POOL_SIZE: Int = (1 shl 21) - 2

/** The shared scheduler that IoDispatcher submits to. */
internal object Default : ExecutorDispatcher(CORE_POOL_SIZE, MAX_POOL_SIZE, TimeUnit.SECONDS.toNanos(60), "DefaultDispatcher")

/**
 * A thread pool of corePoolSize named threads that runs each block as a BlockTask stamped with its
 * submission time. Fairness is not modelled: the queue is FIFO.
 */
internal class CoroutineScheduler(
    corePoolSize: Int,
    maxPoolSize: Int,
    idleWorkerKeepAliveNs: Long,
    private val schedulerName: String
) : Executor, Closeable {
    /**
     * The queue has no bound, so once corePoolSize threads exist, further tasks wait in it instead
     * of starting more threads. Workers are daemon threads, so they never keep the process's JVM
     * alive, and they all share the name "<schedulerName>-worker".
     */
    private val pool = ThreadPoolExecutor(
        corePoolSize, maxOf(corePoolSize, maxPoolSize), idleWorkerKeepAliveNs, TimeUnit.NANOSECONDS, LinkedBlockingQueue()
    ) { r -> Thread(r, "$schedulerName-worker").apply { isDaemon = true } }

    /**
     * A plain Executor.execute counts as a non-blocking, non-fair dispatch, through the defaults
     * of dispatch.
     */
    override fun execute(command: Runnable) = dispatch(command)

    fun dispatch(block: Runnable, taskContext: Boolean = false, fair: Boolean = false) {
        // The submission time is taken here, before the task waits in the queue, so it records
        // when the block was handed in rather than when it ran.
        pool.execute(BlockTask(block, SystemTimeSource.now(), taskContext))
    }

    /**
     * shutdown lets queued tasks finish but accepts no new ones; a later dispatch is rejected by
     * the executor.
     */
    override fun close() = pool.shutdown()
}

internal val Any.classSimpleName: String get() = this::class.java.simpleName
/**
 * Identity hash code in hex; for example, 255 gives "ff".
 */
internal val Any.hexAddress: String get() = Integer.toHexString(System.identityHashCode(this))

/**
 * true gives "Blocking" and false gives "Non-blocking".
 */
internal fun taskContextString(taskContext: Boolean): String = if (taskContext) "Blocking" else "Non-blocking"

/**
 * Zero or a negative level throws IllegalArgumentException; for example, 0 gives "Expected
 * positive parallelism level, but got 0".
 */
internal fun Int.checkParallelism() = require(this >= 1) { "Expected positive parallelism level, but got $this" }

/** This dispatcher under the given name, or itself when no name is given. */
internal fun CoroutineDispatcher.namedOrThis(name: String?): CoroutineDispatcher = if (name == null) this else {
    // Captured because inside the object expression this would mean the new wrapper, and dispatch
    // would then call itself instead of the receiver.
    val dispatcher = this
    object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = dispatcher.dispatch(context, block)
        override fun toString(): String = name
    }
}
