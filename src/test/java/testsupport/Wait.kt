/*
 * Polling helpers for tests that wait on background work while Robolectric's main looper is driven
 * by hand; the turn chosen decides whether each pass advances the looper clock, only runs due
 * work, or just sleeps.
 */
package testsupport

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A turn of [waitFor]: runs the main looper with its clock moved 100 ms, then sleeps 20 ms. */
val looperClockTurn: () -> Unit = {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(20)
}

/** A turn of [waitFor]: runs the main looper's due work, then sleeps [ms]. */
fun looperTurn(ms: Long): () -> Unit = {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(ms)
}

/** A turn of [waitFor] that only sleeps [ms]. */
fun sleepTurn(ms: Long): () -> Unit = { Thread.sleep(ms) }

/** Takes a [turn] until [done] holds or [timeoutMs] have passed; whether [done] held. */
fun poll(timeoutMs: Long, turn: () -> Unit, done: () -> Boolean): Boolean {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // done is rechecked after each turn before this deadline test, so a timeout of 0 passes
        // only if done already holds, and then takes no turn.
        if (System.currentTimeMillis() >= until) return false
        turn()
    }
    return true
}

/** Takes a [turn] until [done] holds; fails "timed out: [what]" after [timeoutMs]. */
fun waitFor(what: String, timeoutMs: Long = 10_000, turn: () -> Unit = looperClockTurn, done: () -> Boolean) =
    assertTrue("timed out: $what", poll(timeoutMs, turn, done))
