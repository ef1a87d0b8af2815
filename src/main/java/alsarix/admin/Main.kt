/*
 * Sets up telemetry, builds one ApiClient shared by every API wrapper, and opens a single 1200 by
 * 800 window. Inside MaterialTheme the window shows AdminApp, and closing the window exits the
 * application. StablesApi and MyFeedsApi receive a lambda for the acting user id rather than a
 * value.
 */
package alsarix.admin

import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AnimalRacesApi
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.ApiClient
import alsarix.admin.network.HerdChecksApi
import alsarix.admin.network.MyFeedsApi
import alsarix.admin.network.PlanTemplatesApi
import alsarix.admin.network.StablesApi
import alsarix.admin.network.VariationApi
import alsarix.admin.session.SessionStore
import alsarix.admin.telemetry.TelemetryHolder
import alsarix.admin.ui.ImpersonationSession
import alsarix.stubs.StubTelemetry

/** Starts the admin app against the backend that `AMS_API_URL` names. */
fun main() {
    // The telemetry service can't be had here, so its stand-in records the events.
    TelemetryHolder.current = StubTelemetry()
    // One client serves every API object, including those created inside the window content.
    val client = ApiClient()
    val adminApi = AdminApi(client)
    // Acting-user calls go out as the owner of the stable the admin acts for.
    val stablesApi = StablesApi(client) { ImpersonationSession.actingUserId }
    // The session store goes only to AdminApp, which hands it to the all-stables screen.
    val session = SessionStore()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "AMS admin",
            state = rememberWindowState(width = 1200.dp, height = 800.dp),
        ) {
            MaterialTheme {
                // MyFeedsApi gets the same acting-user lookup as StablesApi; the other APIs take
                // only the client.
                AdminApp(
                    adminApi, stablesApi, session, AnimalRacesApi(client), PlanTemplatesApi(client),
                    MyFeedsApi(client) { ImpersonationSession.actingUserId },
                    HerdChecksApi(client), AnimalsApi(client), VariationApi(client),
                )
            }
        }
    }
}
