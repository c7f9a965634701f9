/*
 * Abstract clock whose now() returns a Long; SystemTimeSource implements it.
 */
package app.scheduler

abstract class TimeSource {
    abstract fun now(): Long
}
