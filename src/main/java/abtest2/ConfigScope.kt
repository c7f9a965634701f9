/*
 * Identifies which AB platform a provider or value belongs to.
 */
package abtest2

/**
 * AB test platforms: Sensors AB, the in-house config (SELF) and the new AB traffic service.
 */
enum class ConfigScope {
    SENSORS,
    SELF,
    NEW_AB
}
