/*
 * Calls the users screen's handlers directly against a live backend, using plain mutable states as
 * the screen's state. Each test checks what a handler leaves in that state and on the server.
 * Snackbars are dismissed as they appear, so the suspending handlers can finish.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class UsersHandlersTest {
    @Test
    fun toggleActiveRevertsOnFailureAndDropsAUserThatLeavesTheFilter() = TestBackend().use { b ->
        val anna = b.user("Anna")
        val snackbar = SnackbarHostState()
        // Both calls start from the status the screen already shows, as the detail pane does.
        val gone = anna.copy(id = "gone")
        val users = mutableStateOf(listOf(gone.copy(status = "Inactive")))
        val selected = mutableStateOf<String?>(anna.id)
        val filter = mutableStateOf<String?>("Active")
        val reload = mutableStateOf(0)
        runDismissingSnackbars(snackbar) {
            toggleActive(true, b.adminApi, gone, "Inactive", snackbar, "off", "on", "error", filter, selected, reload, users, "Active")
        }
        // After the failure the row reads Active, and the selection and the reload counter are
        // left alone.
        assertEquals("Active", users.value.single().status)
        assertEquals(anna.id, selected.value)
        assertEquals(0, reload.value)
        runDismissingSnackbars(snackbar) {
            toggleActive(true, b.adminApi, anna, "Inactive", snackbar, "off", "on", "error", filter, selected, reload, users, "Active")
        }
        // Anna exists, so this call succeeds. Her status no longer fits the Active filter, so the
        // selection clears and reload goes from 0 to 1.
        assertNull(selected.value)
        assertEquals(1, reload.value)
    }

    @Test
    fun turningEveryPermissionOffRevokesTheGrant() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        val marco = b.user("Marco")
        runBlocking { b.adminApi.grantStableAccess(marco.id, oak.id, true, false, false, false, false, false, true) }
        val stable = runBlocking { b.adminApi.listAllStablesAllPages() }.single()
        val snackbar = SnackbarHostState()
        val refresh = mutableStateOf(0)
        runDismissingSnackbars(snackbar) {
            // All six flags are off, so the grant list must end up empty, and refresh stays at 0.
            updateStableAccess(false, false, false, false, false, false, b.adminApi, marco, stable, true, snackbar, "error", refresh)
        }
        assertEquals(emptyList(), runBlocking { b.adminApi.listUserGrants(marco.id) })
        assertEquals(0, refresh.value)
    }

    @Test
    fun detailMaximizedIsKeptOnlyForASelectedUserInAWideWindow() {
        val selected = mutableStateOf<String?>("u")
        val maximized = mutableStateOf(true)
        resetDetailMaximized(true, selected, maximized)
        assertEquals(true, maximized.value)
        // Only the first argument changed, so it alone clears the flag while a user is still
        // selected.
        resetDetailMaximized(false, selected, maximized)
        assertEquals(false, maximized.value)
    }
}
