/*
 * Holds provider settings: a default platform scope and a debug flag, both defaulted.
 */
package abtest2

data class ABTestConfig(
    val defPlatform: ConfigScope = ConfigScope.SENSORS,
    val debug: Boolean = false,
)
