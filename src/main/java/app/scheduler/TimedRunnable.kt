/*
 * Runnable base carrying a mutable submission time and task-context flag; the no-argument
 * constructor starts them at 0 and false.
 */
package app.scheduler

abstract class TimedRunnable(
    @JvmField var submissionTime: Long,
    @JvmField var taskContext: Boolean
) : Runnable {
    constructor() : this(0L, false)
}
