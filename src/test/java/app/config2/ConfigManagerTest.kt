/*
 * Checks that the app start fetches the server config that BridgeManager reads and polls
 * attribution. It also checks that a failed config request is retried until the config arrives,
 * and that the retry count then returns to zero. A key the config lacks reads as
 * ConfigManager.NOT_CONFIGURED.
 */
package app.config2

import com.ez.commerce.inter.BridgeManager
import com.ez.localserver.LocalServer
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
class ConfigManagerTest {
    companion object {
        @BeforeClass @JvmStatic fun server() = LocalServer.start()
    }

    @Test
    fun appStartFetchesTheConfigTheBridgeReadsAndPollsAttribution() {
        waitFor("config from the start") { BridgeManager.getConfigValue("level_cap") == "30" }
        assertEquals(ConfigManager.NOT_CONFIGURED, BridgeManager.getConfigValue("no_such_key"))
        waitFor("attribution polled") { LocalServer.received("/sp/api/ez/attribution/info").isNotEmpty() }
    }

    @Test
    fun aFailedRequestIsRetriedUntilTheConfigArrives() {
        waitFor("start settled") { BridgeManager.getConfigValue("level_cap") == "30" }
        // Offline and reset, the server makes the forced fetch below fail and raise retryCount
        // before the server comes back.
        LocalServer.goOffline()
        LocalServer.reset()
        ConfigManager.requestConfig("test", forceFetch = true)
        waitFor("failure counted") { ConfigManager.retryCount >= 1 }
        LocalServer.start()
        // retryCount falls back to 0 once a retried request succeeds.
        waitFor("retried") { BridgeManager.hadGetServerConfig() && ConfigManager.retryCount == 0 }
        // The last config request carries the project id as a query parameter.
        assertEquals("sample_project", LocalServer.received("/sp/api/ez/config/server").last().query["project_id"])
    }
}
