/*
 * A global slot for the telemetry client. Reading current before main() sets it throws, because it
 * is lateinit.
 */
package alsarix.admin.telemetry

/** Reports usage events to the telemetry service. */
fun interface Telemetry {
    fun event(name: String)
}

/** The app's telemetry client, installed by main() before any screen runs. */
object TelemetryHolder {
    lateinit var current: Telemetry
}
