package adjust

/**
 * One key-behaviour event: its type (event_d ... event_i), Adjust name and token, and its thresholds.
 */
data class AdjustEventCfg(
    val eventType: String,
    val eventName: String,
    val eventToken: String,
    val value1: String,
    val value2: String
)
