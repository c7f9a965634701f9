/*
 * Resolves experiment values from ConfigManager, either at once or by parking requests in a queue
 * until fresh config or a timeout drains them. asyncFetchABTest routes by strategy: CACHE answers
 * immediately, ASYNC forces a config request and queues, and FAST answers at once only when the
 * key is already configured. flushQueue drains the queue and is triggered by onConfigParsed or by
 * soft and hard timers posted on the main looper. An AtomicBoolean stops flushes from overlapping,
 * and the object's lock guards the timer fields and each enqueue or poll. getValue reads
 * synchronously, while fetchValue and getValueAsync reach asyncFetchABTest through wrapper
 * objects.
 */
package abtest2

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config2.ConfigManager
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 自研ABTest系统的提供者实现
 */
class SelfABTestProvider : AbProviderBase("SelfABTestProvider"), ConfigManager.ConfigListener {
    companion object{
        /**
         * Re-armed on every enqueue, so with enqueues at 0s, 10s and 25s the soft flush fires at
         * 45s.
         */
        private const val SOFT_TIMEOUT_MS = 20_000L
        /**
         * Armed only when a task enters an empty queue, so a steady stream of enqueues still gets
         * drained 60s after the first one.
         */
        private const val HARD_TIMEOUT_MS = 60_000L
    }

    /**
     * defaultValue picks the conversion type in getExperimentValue and is also the callback's
     * fallback when the resolved value is null.
     */
    data class PendingTask(
        val key: String,
        val defaultValue: Any?,
        val callback: (Any?) -> Unit
    )

    private val pendingQueue: ConcurrentLinkedQueue<PendingTask> by lazy { ConcurrentLinkedQueue<PendingTask>() }
    /**
     * Timer runnables run on the main thread, so timeout-driven flushes invoke task callbacks
     * there.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Set by compareAndSet in flushQueue, so a trigger arriving during a flush returns at once
     * instead of draining the queue concurrently.
     */
    private val flushing = AtomicBoolean(false)
    // The timers, and the queue's empty check with its add or poll, change under this object's lock.
    private var softTimeoutTask: Runnable? = null
    private var hardTimeoutTask: Runnable? = null


    /**
     * Once registered as a ConfigListener, this provider's onConfigParsed drains the pending
     * queue.
     */
    override fun onInitialize(context: Context, config: ProviderConfig) {
        if (logEnabled) LogUtil.i(
            logTag,
            "自研ABTest系统初始化成功: ${config.apiUrl}"
        )
        // 注册配置更新监听
        ConfigManager.addListener(this)

    }

    override fun onConfigFetchStart() {}

    /**
     * Passes false so both timers are cancelled up front, because fresh config makes waiting
     * pointless; each task is then resolved with throughCache false.
     */
    override fun onConfigParsed() {
        if (logEnabled) LogUtil.i(logTag, "onConfigUpdated flush queue")
        flushQueue(false)
        // Tells the SELF listeners registered through ABTestManager2.
        notifyConfigChanged()
    }

    override fun prepare() {}

    /**
     * Synchronous and never queues: it reads through the cache and returns the converted value or
     * the default.
     */
    override fun <T> getValue(key: String, defaultValue: T): T {
        val result = getExperimentValue(key, defaultValue, true)
        if (logEnabled) LogUtil.i(logTag, "getValueFromCache key=$key -> $result")
        return result
    }

    /**
     * For CACHE, or for FAST with a configured key, the continuation is resumed inside the block
     * before suspension completes; queued requests resume only when a flush runs.
     */
    override suspend fun fetchValue(
        key: String,
        defaultValue: String?,
        strategy: ABTestFetchStrategy
    ): Any? {
        val fetch = SuspendFetchRef(this)
        return suspendCancellableCoroutine { continuation ->
            if (logEnabled) LogUtil.i(logTag, "getValueSuspend start key=$key strategy=$strategy")
            fetch.invoke(key, defaultValue, strategy, SuspendResultCallback(this, key, strategy, continuation))
        }
    }


    /**
     * The unchecked cast is needed because the wrapper classes are typed Any?; the value handed
     * back is either converted to defaultValue's type or is defaultValue itself.
     */
    override fun <T> getValueAsync(
        key: String,
        defaultValue: T,
        callback: (T) -> Unit,
        strategy: ABTestFetchStrategy
    ) {
        if (logEnabled) LogUtil.i(logTag, "getValueAsync key=$key strategy=$strategy")
        val fetch = AsyncFetchRef(this)
        if (logEnabled) LogUtil.i(logTag, "getValueAsync wrapper key=$key strategy=$strategy")
        @Suppress("UNCHECKED_CAST")
        fetch.invoke(
            key, defaultValue, strategy,
            AsyncResultCallback(this, key, strategy, callback as (Any?) -> Unit)
        )
    }
    interface ResultCallback<T> {
        fun onResult(result: T)
    }

    /**
     * 支持泛型类型 T，根据 defaultValue 的类型自动转换
     * 如果字符串无法转换为目标类型，返回开发者给定的默认值
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getExperimentValue(
        experName: String,
        defaultValue: T, throughCache: Boolean): T {
        val valueStr = ConfigManager.resolveValue(experName, throughCache)
        var result = defaultValue
        try {
            if (valueStr != ConfigManager.NOT_CONFIGURED) {
                // 根据 defaultValue 的类型，转换字符串并强制转换为 T 类型
                val convertedValue = when (defaultValue) {
                    is String -> valueStr
                    is Int -> valueStr.toIntOrNull()
                    is Boolean -> valueStr.toBooleanStrictOrNull()
                    else -> defaultValue
                }
                if (convertedValue != null) {
                    result = convertedValue as T
                }
            }
        } catch (e: Exception) {
            // 转换失败时返回传入的默认值
            if (logEnabled) {
                LogUtil.e(logTag, "getExperimentValue failed key=$experName valueStr=$valueStr error=${e.message}")
            }
        }
        if (logEnabled) {
            LogUtil.i(logTag, "getExperimentValue key=$experName request=$throughCache valueStr=$valueStr -> result=$result")
        }
        return result
    }

    /**
     * 异步获取实验值
     * 根据fetchStrategy决定同步还是异步获取
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> asyncFetchABTest(
        key: String,
        defaultValue: T,
        fetchStrategy: ABTestFetchStrategy,
        result: ResultCallback<T>) {
        if (logEnabled) LogUtil.i(logTag, "asyncFetchABTest enter key=$key strategy=$fetchStrategy queueSize=${pendingQueue.size}")
        when (fetchStrategy) {
            ABTestFetchStrategy.CACHE -> {
                // 缓存优先：直接从缓存获取，立即返回
                val cached= getExperimentValue<T>(key, defaultValue, true)
                if (logEnabled) LogUtil.i(logTag, "CACHE immediate result key=$key value=$cached")
                result.onResult(cached)
            }
            ABTestFetchStrategy.ASYNC -> {
                // 异步：强制从配置获取，始终入队等待并返回
                if (logEnabled) LogUtil.i(logTag, "ASYNC requestConfig force=true")
                // The value is not read here; the task waits for the next config parse or for a
                // timeout.
                ConfigManager.requestConfig(from = "asyncFetchABTest", forceFetch = true)
                val task = PendingTask(key, defaultValue) { value ->
                    result.onResult((value ?: defaultValue) as T)
                }
                // The empty check and the add share one lock, so exactly one enqueuer sees the
                // queue empty and arms the hard timer.
                synchronized(this) {
                    val queueWasEmpty = pendingQueue.isEmpty()
                    pendingQueue.add(task)
                    if (logEnabled) LogUtil.i(logTag, "enqueue task, size=${pendingQueue.size} key=$key")
                    // 安排超时器（如为首个入队，设置硬超时）
                    scheduleTimeouts(queueWasEmpty)
                }
            }
            ABTestFetchStrategy.FAST -> {
                // 快速获取：如果缓存配置了就按缓存返回，否则入队等待并返回
                val isConfigured = ConfigManager.resolveValue(key, true) != ConfigManager.NOT_CONFIGURED
                if (logEnabled) LogUtil.i(logTag, "FAST configured=$isConfigured key=$key")
                if (isConfigured) {
                    val fast = getExperimentValue<T>(key, defaultValue, false)
                    if (logEnabled) LogUtil.i(logTag, "FAST immediate result key=$key value=$fast")
                    result.onResult(fast)
                } else {
                    if (logEnabled) LogUtil.i(logTag, "FAST enqueue waiting key=$key")
                    val task = PendingTask(key, defaultValue) { value ->
                        result.onResult((value ?: defaultValue) as T)
                    }
                    synchronized(this) {
                        val queueWasEmpty = pendingQueue.isEmpty()
                        pendingQueue.add(task)
                        if (logEnabled) LogUtil.i(logTag, "enqueue task, size=${pendingQueue.size} key=$key")
                        // 安排超时器（如为首个入队，设置硬超时）
                        scheduleTimeouts(queueWasEmpty)
                    }
                }
            }
        }
    }


    @Synchronized
    private fun scheduleTimeouts(isFirst: Boolean) {
        // 如果队列为空，则取消所有超时
        if (pendingQueue.isEmpty()) {
            softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            softTimeoutTask = null
            hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            hardTimeoutTask = null
            if (logEnabled) LogUtil.i(logTag, "cancel all timeouts")
            return
        }
        // 取消已存在的软超时任务并重新安排
        softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        softTimeoutTask = null
        if (logEnabled) LogUtil.i(logTag, "reschedule soft timeout ${SOFT_TIMEOUT_MS}ms, pending=${pendingQueue.size}")
        softTimeoutTask = Runnable {
            if (logEnabled) LogUtil.i(logTag, "soft timeout reached, flush pending tasks")
            flushQueue(fromTimeout = true)
        }
        mainHandler.postDelayed(softTimeoutTask!!, SOFT_TIMEOUT_MS)
        // 硬超时只在第一次入队时设置
        if (isFirst) {
            hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            hardTimeoutTask = null
            if (logEnabled) LogUtil.i(logTag, "schedule hard timeout ${HARD_TIMEOUT_MS}ms since first enqueue")
            hardTimeoutTask = Runnable {
                if (logEnabled) LogUtil.i(logTag, "hard timeout reached, flush pending tasks")
                flushQueue(fromTimeout = true)
            }
            mainHandler.postDelayed(hardTimeoutTask!!, HARD_TIMEOUT_MS)
        }
    }

    private fun flushQueue(fromTimeout: Boolean) {

        if (!flushing.compareAndSet(false, true)) {
            if (logEnabled) LogUtil.i(logTag, "flush running, skip concurrent trigger fromTimeout=$fromTimeout")
            return
        }
        try {
            // Only config-triggered flushes cancel timers here; on a timeout flush, the finally
            // block tidies the timers once the queue is known to be empty.
            if (!fromTimeout) synchronized(this) {
                softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                softTimeoutTask = null
                hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                hardTimeoutTask = null
                if (logEnabled) LogUtil.i(logTag, "cancel all timeouts")
            }
            if (logEnabled) LogUtil.i(logTag, "start flush, fromTimeout=$fromTimeout queueSize=${pendingQueue.size}")
            processPendingTasks()

        } finally {
            // Cleared before the remaining-task check, so a later config parse or timer can flush
            // again.
            flushing.set(false)
            if (logEnabled) LogUtil.i(logTag, "finish flush, remaining=${pendingQueue.size}")
            // 如果还有残余任务，重新安排软超时但不重置硬超时
            synchronized(this) {
                if (pendingQueue.isNotEmpty()) {
                    // Passes false so the existing hard timer is kept and only the soft timer
                    // restarts for tasks added after the drain's last poll.
                    scheduleTimeouts(false)
                } else {
                    // 清空超时任务
                    softTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                    softTimeoutTask = null
                    hardTimeoutTask?.let { mainHandler.removeCallbacks(it) }
                    hardTimeoutTask = null
                    if (logEnabled) LogUtil.i(logTag, "cancel all timeouts")
                }
            }
        }
    }

    /**
     * Polls one task at a time under the lock but runs each callback outside it, so callback code
     * never holds the provider lock. The loop runs until poll returns null, so tasks enqueued
     * while it runs are drained too, each read with throughCache false.
     */
    private fun processPendingTasks() {
        if (pendingQueue.isEmpty()) return
        if (logEnabled) LogUtil.i(logTag, "flush ${pendingQueue.size} pending tasks")
        var task = synchronized(this) { pendingQueue.poll() }
        while (task != null) {
            if (logEnabled) LogUtil.i(logTag, "process task key=${task.key}")
            val value: Any? = getExperimentValue(task.key, task.defaultValue, false)
            if (logEnabled) LogUtil.i(logTag, "task key=${task.key} resolvedValue=$value")
            task.callback.invoke(value)
            task = synchronized(this) { pendingQueue.poll() }
        }
    }
}
