/*
 * Suspends a coroutine until a Play services Task completes, then returns its result or throws its
 * exception. A task that has already finished is handled at once. Otherwise, a completion listener
 * on DirectExecutor resumes the coroutine from whichever thread completes the task.
 */
package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Task的挂起API兼容类，实现思路是`addOnCompleteListener + suspendCancellableCoroutine`.
 */
object TaskAwaiter {

    suspend fun <T> await(task: Task<T>): T = awaitInternal(task, null)

    private suspend fun <T> awaitInternal(task: Task<T>, cancellationTokenSource: CancellationTokenSource?): T {
        // 先检查Task的状态，提早返回
        if (task.isComplete) {
            val e = task.exception
            return if (e == null) {
                // This check is reached only when exception is null: a cancelled task throws
                // CancellationException instead of returning result.
                if (task.isCanceled) {
                    throw CancellationException("Task $task was cancelled normally.")
                } else {
                    task.result
                }
            } else {
                throw e
            }
        }

        return suspendCancellableCoroutine { cont ->
            // callback 通过 DirectExecutor 在完成回调所在线程上直接执行
            task.addOnCompleteListener(DirectExecutor) {
                val e = it.exception
                if (e == null) {
                    if (it.isCanceled) {
                        // A cancelled task cancels the continuation, so the awaiting coroutine
                        // sees a CancellationException.
                        cont.cancel()
                    } else {
                        cont.resume(it.result)
                    }
                } else {
                    cont.resumeWithException(e)
                }
            }

            // await passes null here, so this cancellation hook never runs from await.
            cancellationTokenSource?.let { source ->
                cont.invokeOnCancellation {
                    source.cancel()
                }
            }
        }
    }
}
