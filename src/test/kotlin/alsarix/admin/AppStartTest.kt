package alsarix.admin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import alsarix.admin.session.SessionStore
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun theAppShowsTheStablesOfTheBackend() = TestBackend().use { b ->
        b.stable(b.user("Anna"), "Oak Farm")
        runComposeUiTest {
            setContent { AdminApp(b.adminApi, b.stablesApi, SessionStore()) }
            awaitText("Owner: Test Anna")
        }
    }
}
