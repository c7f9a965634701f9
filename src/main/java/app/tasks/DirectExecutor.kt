/*
 * Runs each Runnable synchronously on the thread that calls execute.
 */
package app.tasks

import java.util.concurrent.Executor

/**
 * 直接执行的 [Executor]，内部实现即立即调用 [Runnable.run]。
 */
internal object DirectExecutor : Executor {
    override fun execute(r: Runnable) {
        r.run()
    }
}
