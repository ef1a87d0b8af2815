// Stand-in for the telemetry service, which can't be had here: it keeps each event and prints it.
package alsarix.stubs

import alsarix.admin.telemetry.Telemetry

/** Records usage events in memory and on stdout instead of sending them to the service. */
class StubTelemetry : Telemetry {
    val events = mutableListOf<String>()

    override fun event(name: String) {
        events += name
        println("telemetry: $name")
    }
}
