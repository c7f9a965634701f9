/*
 * Wraps a plain Runnable as a TimedRunnable that records its submission time and task-context
 * flag; run delegates straight to the block.
 */
package app.scheduler

internal class BlockTask(
    @JvmField val block: Runnable,
    submissionTime: Long,
    taskContext: Boolean
) : TimedRunnable(submissionTime, taskContext) {

    override fun run() {
        block.run()
    }

    override fun toString(): String {
        return "Task[" + block.classSimpleName + "@" + block.hexAddress + ", " + submissionTime + ", " + taskContextString(taskContext) + "]"
    }
}
