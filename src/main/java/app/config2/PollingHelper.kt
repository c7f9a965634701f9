/*
 * Repeats a task on the main looper until it reports success or the interval list runs out. start
 * resets the index and calls pollNext, which passes onPoll the 1-based attempt number and a result
 * callback. On a true result, onPollResult finishes with true; on false, it advances the index and
 * schedules pollNext after that attempt's interval. Past the list's end, onFinish(false) fires.
 * The running flag blocks a second start until then.
 */
package app.config2

import android.os.Handler
import android.os.Looper
import android.util.Log

/** 按间隔依次轮询执行任务（最后一次间隔为0，表示最后一次之后不再请求） */
class PollingHelper(
    private val intervals : List<Long>,
    private val onPoll : (/*每行任务会收到的参数 : */Int, /*每行「任务」请调用该callback并把结果传递以控制流程走向*/(Boolean) -> Unit) -> Unit,
    private val onFinish : (Boolean) -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private var attemptIndex = 0
    private var running = false

    companion object Factory {
        fun create(onPoll : (Int, (Boolean) -> Unit) -> Unit, onFinish : (Boolean) -> Unit) : PollingHelper {
            // This gives ten attempts; the final 0 ms entry only delays the false result after the
            // tenth failure.
            return PollingHelper(
                listOf(5000L, 10000L, 20000L, 40000L, 60000L, 60000L, 60000L, 60000L, 60000L, 0L),
                onPoll,
                onFinish
            )
        }
    }

    fun start() {
        if (running) {
            Log.d("PollingHelper", "轮询已在进行中，跳过本次启动")
            return
        }
        Log.d("PollingHelper", "轮询开始")
        running = true
        attemptIndex = 0
        pollNext()
    }

    private fun pollNext() {
        if (attemptIndex >= intervals.size) { // 到末尾不能再请求
            Log.d("PollingHelper", "轮询结束, task failed")
            onFinish(false)
            running = false
            return
        }

        val currentDelay = intervals[attemptIndex]
        Log.d("PollingHelper", "task start 第${attemptIndex + 1}轮")
        // The callback captures this attempt's interval, so a failure waits
        // intervals[attemptIndex] before the next try, for example 5000 ms after attempt 1.
        onPoll(attemptIndex + 1) { result -> onPollResult(currentDelay, result) }
    }

    private fun onPollResult(delay : Long, result : Boolean) {
        if (result) {
            Log.d("PollingHelper", "task succeed，停止轮询")
            onFinish(true)
            running = false
            return
        }

        attemptIndex++
        if (attemptIndex < intervals.size) { /* 只有len-1个间隔，因此最后一个「任务」完成后不能打印间隔时长 */
            Log.d("PollingHelper", "task failed 间隔：${delay}毫秒后执行下一轮")
        }
        handler.postDelayed(::pollDelayed, delay)
    }
    private fun pollDelayed() {
        pollNext()
    }
}
