package alsarix.admin

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AnimalRacesApi
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.ApiClient
import alsarix.admin.network.CreateStableRequest
import alsarix.admin.network.CreateUserRequest
import alsarix.admin.network.HerdChecksApi
import alsarix.admin.network.MyFeedsApi
import alsarix.admin.network.PlanTemplatesApi
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary
import alsarix.admin.network.VariationApi
import alsarix.admin.session.SessionStore
import alsarix.admin.ui.ImpersonationSession
import alsarix.stubs.StubBackend
import alsarix.stubs.startStubServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** A backend stand-in on a free port and the app's API classes pointed at it, as main() wires them. */
class TestBackend(val backend: StubBackend = StubBackend()) : AutoCloseable {
    private val server = startStubServer(0, backend)
    val client = ApiClient("http://localhost:${server.address.port}")
    val adminApi = AdminApi(client)
    val stablesApi = StablesApi(client) { ImpersonationSession.actingUserId }
    val racesApi = AnimalRacesApi(client)
    val templatesApi = PlanTemplatesApi(client)
    val feedsApi = MyFeedsApi(client)
    val herdChecksApi = HerdChecksApi(client)
    val animalsApi = AnimalsApi(client)
    val variationApi = VariationApi(client)

    fun user(name: String, surname: String = "Test"): UserSummary = runBlocking {
        adminApi.createUser(CreateUserRequest("${name.lowercase()}@example.com", name, surname))
    }

    fun stable(owner: UserSummary, name: String, address: String? = null): StableDto = runBlocking {
        adminApi.createStableForUser(owner.id, CreateStableRequest(name, address))
    }

    /** The whole app, wired to this backend as main() wires it to the real one. */
    @androidx.compose.runtime.Composable
    fun App(session: SessionStore = SessionStore()) =
        AdminApp(adminApi, stablesApi, session, racesApi, templatesApi, feedsApi, herdChecksApi, animalsApi, variationApi)

    override fun close() {
        ImpersonationSession.end()
        server.stop(0)
    }
}

/** Runs [block], dismissing each snackbar it shows, since showSnackbar waits for that. */
fun runDismissingSnackbars(snackbar: androidx.compose.material3.SnackbarHostState, block: suspend () -> Unit) = runBlocking {
    val job = launch { block() }
    while (job.isActive) {
        snackbar.currentSnackbarData?.dismiss()
        delay(5)
    }
}
