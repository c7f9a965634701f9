/*
 * Robolectric tests of ABTestManager2 against a LocalServer that serves config and AB traffic.
 * They check that each scope answers every fetch strategy and the cache read with the served value
 * or the default, and that SELF values take the default's type. They also check that a value
 * carrying a group is reported, that a config change reaches its scope's listeners without a fetch
 * loop, and that a variant confirm is sent once and retried after a failure.
 */
package abtest2

import app.config2.ConfigManager
import com.ez.localserver.AbRoutes
import com.ez.localserver.LocalServer
import com.ez.localserver.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.looperClockTurn
import testsupport.poll
import testsupport.recorded
import testsupport.waitFor
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ABTestManager2Test {
    companion object {
        /**
         * One server serves every test in the class.
         */
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
    }

    /** The value [scope] answers for [key] by [strategy] (null: the cache read). */
    private fun fetch(scope: ConfigScope, key: String, strategy: ABTestFetchStrategy?): String? {
        // A null strategy means the synchronous cache read, with no callback.
        if (strategy == null) return ABTestManager2.getValueFromCache(scope, "def", key)
        val answers = mutableListOf<String>()
        // The callback may run on another thread, so the list is guarded.
        ABTestManager2.getValueAsync(key, "def", { synchronized(answers) { answers.add(it) } }, scope, strategy)
        waitFor("$scope $strategy $key") { synchronized(answers) { answers.isNotEmpty() } }
        // single fails if the callback answered more than once.
        return answers.single()
    }

    @Test
    fun eachScopeAnswersEachStrategyWithTheServedValueOrTheDefault() {
        val served = mapOf(
            ConfigScope.SELF to ("level_cap" to "30"),
            ConfigScope.NEW_AB to ("nab_value" to "nab_a"),
            ConfigScope.SENSORS to ("sensors_value" to "sensors_a"),
        )
        for ((scope, pair) in served) {
            for (strategy in listOf(ABTestFetchStrategy.ASYNC, ABTestFetchStrategy.FAST, ABTestFetchStrategy.CACHE, null)) {
                assertEquals("$scope $strategy", pair.second, fetch(scope, pair.first, strategy))
                // A key the server never served must give back the default "def".
                assertEquals("$scope $strategy unserved", "def", fetch(scope, "no_such_key", strategy))
            }
        }
    }

    @Test
    fun selfValuesTakeTheTypeOfTheDefault() {
        waitFor("config") { ConfigManager.getConfigValue("level_cap") == "30" }
        // "30" becomes 30 because the default is an Int.
        assertEquals(30, ABTestManager2.getValueFromCache<Int>(ConfigScope.SELF, 0, "level_cap"))
        // Only "true" or "false" make a Boolean; anything else keeps the default.
        assertEquals(true, ABTestManager2.getValueFromCache<Boolean>(ConfigScope.SELF, true, "level_cap"))
        // self_ab_test's value is not an Int, so the default 7 comes back.
        assertEquals(7, ABTestManager2.getValueFromCache<Int>(ConfigScope.SELF, 7, "self_ab_test"))
    }

    @Test
    fun aValueCarryingAGroupIsReportedAsAnEvent() {
        waitFor("config") { ConfigManager.getConfigValue("self_ab_test") != ConfigManager.NOT_CONFIGURED }
        // Reading a value that carries a group is what triggers the report.
        ABTestManager2.getValueFromCache(ConfigScope.SELF, "def", "self_ab_test")
        waitFor("group report") { recorded("servicetest_group_unload", "self_ab_test", "self_b") }
    }

    @Test
    fun aConfigChangeReachesTheListenersOfItsScope() {
        val self = AtomicInteger()
        val newAb = AtomicInteger()
        ABTestManager2.addListener(ConfigScope.SELF, object : ConfigListener {
            override fun onConfigChanged() { self.incrementAndGet() }
        })
        ABTestManager2.addListener(ConfigScope.NEW_AB, object : ConfigListener {
            override fun onConfigChanged() { newAb.incrementAndGet() }
        })
        // A forced config request that brings SELF values should notify the SELF listener.
        ConfigManager.requestConfig("test", forceFetch = true)
        waitFor("SELF listener") { self.get() >= 1 }
        // One traffic answer that adds a key: a change; the listeners' own reads then find nothing new.
        val added = AbRoutes.experiments().apply { getJSONObject(1).getJSONObject("parameters").put("nab_added", "x") }
        LocalServer.reset()
        // The next traffic request is answered with the experiments plus nab_added.
        LocalServer.failNext("/api/app/ab/traffic", 1, Reply.ok(added))
        fetch(ConfigScope.NEW_AB, "nab_value", ABTestFetchStrategy.ASYNC)
        assertTrue(newAb.get() >= 1)
        // Runs the looper for two seconds with no exit condition, giving any repeated fetches time
        // to happen.
        poll(2000, looperClockTurn) { false }
        assertTrue("traffic requests after one change", LocalServer.received("/api/app/ab/traffic").size <= 2)
    }

    @Test
    fun aGroupIsConfirmedOnFirstReadAndAFailedConfirmIsRetriedAfterTheNextTraffic() {
        fetch(ConfigScope.NEW_AB, "nab_value", ABTestFetchStrategy.ASYNC)
        // Offline, the confirm sent on the first read of the group fails.
        LocalServer.goOffline()
        assertEquals("{\"servicetest_group\":\"nab_b\"}", fetch(ConfigScope.NEW_AB, "new_ab_test", null))
        // Gives the failing confirm time to finish.
        Thread.sleep(500)
        LocalServer.start()
        // Clears what the server received, so only requests from here on are counted.
        LocalServer.reset()
        // A new traffic fetch is what sets off the confirm retry.
        fetch(ConfigScope.NEW_AB, "no_such_key", ABTestFetchStrategy.ASYNC)
        waitFor("confirm retried") { LocalServer.received("/api/app/ab/variant/confirm").isNotEmpty() }
        val confirm = LocalServer.received("/api/app/ab/variant/confirm").single().json()
        assertEquals("exp_nab_1", confirm.getString("experimentId"))
        assertEquals("var_b", confirm.getString("variantId"))
        // Confirmed: a later read asks no more.
        Thread.sleep(300)
        fetch(ConfigScope.NEW_AB, "new_ab_test", null)
        Thread.sleep(300)
        assertEquals(1, LocalServer.received("/api/app/ab/variant/confirm").size)
    }
}
