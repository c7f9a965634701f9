package adjust

/**
 * Exact, case-sensitive match. "event_i" is the type that checkEvents can report many times, once
 * per revenue step.
 */
internal fun isEventI(eventType: String): Boolean = eventType == "event_i"
