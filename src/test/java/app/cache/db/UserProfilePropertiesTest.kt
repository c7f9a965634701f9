/*
 * Checks that set-once profile keys keep their first value despite later setPropertiesOnce and
 * setAll calls, and that a new UserProfileProperties reads those keys back from the prefs. Keys
 * that were never set once, such as u_other, take the value setAll gives them.
 */
package app.cache.db

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfilePropertiesTest {
    @Test
    fun setOnceKeysKeepTheirFirstValueAlsoAfterARestart() {
        val first = UserProfileProperties()
        first.setPropertiesOnce(JSONObject().put("u_first", "a"))
        first.setPropertiesOnce(JSONObject().put("u_first", "b"))
        first.setAll(JSONObject().put("u_first", "c").put("u_other", "d"))
        assertEquals("a", first.getProfile().getString("u_first"))
        assertEquals("d", first.getProfile().getString("u_other"))

        // The next launch reads the set-once keys back from the prefs.
        val next = UserProfileProperties()
        next.setAll(JSONObject().put("u_first", "e"))
        assertEquals("a", next.getProfile().getString("u_first"))
    }
}
