/*
 * Supplies System.nanoTime as the scheduler's TimeSource clock.
 */
package app.scheduler

object SystemTimeSource : TimeSource() {
    override fun now(): Long = System.nanoTime()
}
