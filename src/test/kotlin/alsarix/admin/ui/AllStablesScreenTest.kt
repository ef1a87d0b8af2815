/*
 * Drives the all-stables screen against a live backend. It covers paging, search and row
 * expansion, impersonation on a row click, and the stable editor's saves, owner flags, transfer,
 * deletion and sharing. One handler is also called directly. Several tests hold the backend's lock
 * with synchronized so that requests stay in flight, which lets them check ordering and busy
 * states. Results are read back with getAsAdmin, which needs the owner id, so each stable must
 * have an owner.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import alsarix.admin.TestBackend
import alsarix.admin.await
import alsarix.admin.awaitText
import alsarix.admin.network.StableDto
import alsarix.admin.session.SessionStore
import alsarix.admin.runAppUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class AllStablesScreenTest {
    private fun ComposeUiTest.show(b: TestBackend, session: SessionStore = SessionStore(), narrow: Boolean = false) =
        setContent {
            // A 600 dp box gives the screen a narrow width; otherwise it fills the test window.
            Box(if (narrow) Modifier.width(600.dp) else Modifier) { AllStablesScreen(b.adminApi, b.stablesApi, session) }
        }

    private fun ComposeUiTest.switch(label: String): SemanticsNodeInteraction =
        onNode(isToggleable() and hasText(label))

    private fun TestBackend.server(s: StableDto): StableDto = runBlocking { stablesApi.getAsAdmin(s.id, s.ownerUserId!!) }

    private fun ComposeUiTest.openEditor(name: String) {
        // onNodeWithContentDescription needs exactly one match, so this helper suits a list with a
        // single stable. The Save button marks the open editor.
        awaitText(name)
        onNodeWithContentDescription("Edit stable").performClick()
        awaitText("Save")
    }

    @Test
    fun listPagesByThirtySearchesAndExpandsARow() = TestBackend().use { b ->
        val anna = b.user("Anna")
        (1..31).forEach { b.stable(anna, "Stable %02d".format(it), address = "Road $it") }
        runAppUiTest {
            show(b)
            awaitText("31 stables")
            // The 31 stables exceed the thirty that the list first shows, so the last one is
            // missing until the list scrolls.
            assertTrue(onAllNodesWithText("Stable 31").fetchSemanticsNodes().isEmpty())
            // Index 30 is the 31st row, and scrolling to it brings Stable 31 in.
            onNode(hasScrollToIndexAction()).performScrollToIndex(30)
            awaitText("Stable 31")

            onNode(hasSetTextAction()).performTextInput("Stable 07")
            awaitText("1 stables")
            // One address line in the row, a second one in the expanded details.
            onNodeWithTag(TestTags.GlobalStables.rowExpand).performClick()
            await("details") { onAllNodesWithText("Road 7").fetchSemanticsNodes().size == 2 }
            // Pressing the left arrow key on the expander collapses the row again.
            onNodeWithTag(TestTags.GlobalStables.rowExpand).performKeyInput { pressKey(Key.DirectionLeft) }
            await("collapse") { onAllNodesWithText("Road 7").fetchSemanticsNodes().size == 1 }
        }
    }

    @Test
    fun rowClickActsAsTheOwnerUnlessReadOnly() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            // In read-only view mode, a row click must not start impersonating.
            val session = SessionStore().apply { isReadOnlyViewMode = true }
            show(b, session)
            awaitText("Oak Farm")
            onAllNodesWithText("Oak Farm")[0].performClick()
            // waitForIdle lets the click's effects run before the check, so a late impersonation
            // can't slip past it.
            waitForIdle()
            assertTrue(ImpersonationSession.stable?.id != oak.id)
            // The same click, once read-only mode is off, must put Oak Farm into
            // ImpersonationSession.
            session.isReadOnlyViewMode = false
            onAllNodesWithText("Oak Farm")[0].performClick()
            await("impersonation") { ImpersonationSession.stable?.id == oak.id }
        }
    }

    @Test
    fun onlyTheLastOpenedStableReachesTheEditor() = TestBackend().use { b ->
        val anna = b.user("Anna")
        b.stable(anna, "Ash Farm")
        b.stable(anna, "Birch Farm")
        runAppUiTest {
            show(b)
            awaitText("Birch Farm")
            synchronized(b.backend) {
                // Both loads wait for the server; the first one's answer must not win.
                onAllNodesWithContentDescription("Edit stable")[0].performClick()
                onAllNodesWithContentDescription("Edit stable")[1].performClick()
            }
            await("editor") { onAllNodes(hasSetTextAction() and hasText("Birch Farm")).fetchSemanticsNodes().isNotEmpty() }
            waitForIdle()
            // After idle, Ash Farm's later answer has had its chance to arrive and must not have
            // replaced Birch Farm in the editor.
            assertTrue(onAllNodes(hasSetTextAction() and hasText("Ash Farm")).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun editorSavesTheStableAndTheListShowsIt() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            show(b)
            openEditor("Oak Farm")
            onNode(hasSetTextAction() and hasText("Oak Farm")).performTextReplacement("Oak Barn")
            // The rename and test mode go out together in one Save.
            switch("Test mode").performClick()
            onNodeWithText("Save").performClick()
            await("saved") { b.server(oak).let { it.name == "Oak Barn" && it.isTestModeOn } }
            awaitText("Owner: Test Anna")
            // The list reloads after saving. A single node showing Oak Barn is not enough; the
            // await wants at least two.
            await("list reload") { onAllNodesWithText("Oak Barn").fetchSemanticsNodes().size >= 2 }
        }
    }

    @Test
    fun ownerPermissionsAndNotificationsReachTheServerAndKeepEachOther() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            show(b)
            openEditor("Oak Farm")
            // The rename is left unsaved and must survive the switch calls, as the last line of
            // the test checks.
            onNode(hasSetTextAction() and hasText("Oak Farm")).performTextReplacement("Oak Barn")
            switch("Run herd checks").performClick()
            await("permission") { b.server(oak).ownerCanRunHerdChecks }
            switch("Owner receives notifications").performClick()
            await("notifications") { b.server(oak).ownerReceivesNotifications }
            // The next switch sends the flags the server holds, not the ones the editor opened with.
            switch("Manage groups").performClick()
            await("second permission") { b.server(oak).ownerCanManageGroups }
            // Turning on a second permission must not clear the first one.
            assertTrue(b.server(oak).ownerCanRunHerdChecks)
            onNode(hasSetTextAction() and hasText("Oak Barn")).assertExists()
        }
    }

    @Test
    fun ownerNotificationsTakeOneRequestAtATime() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            show(b)
            openEditor("Oak Farm")
            synchronized(b.backend) {
                // The server is held, so the first request stays in flight.
                switch("Owner receives notifications").performClick()
                // While the first request is held, the switch is disabled, so a second click can't
                // start another request.
                switch("Owner receives notifications").assertIsNotEnabled()
            }
            await("notifications") { b.server(oak).ownerReceivesNotifications }
        }
    }

    @Test
    fun editorTransfersAndDeletesTheStable() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        val marco = b.user("Marco")
        // Marco starts as a grantee, so after the transfer the grantee list has to drop him.
        runBlocking { b.adminApi.grantStableAccess(marco.id, oak.id, true, false, false, false, false, false, false) }
        runAppUiTest {
            show(b)
            openEditor("Oak Farm")
            onNode(hasSetTextAction() and hasText("Transfer ownership to")).performTextInput("Marco")
            awaitText("Test Marco · marco@example.com")
            onNodeWithText("Test Marco · marco@example.com").performScrollTo().performClick()
            // getAsAdmin with Marco as owner fails until he owns the stable, and runCatching turns
            // that failure into false.
            await("transfer") { runCatching { runBlocking { b.stablesApi.getAsAdmin(oak.id, marco.id) } }.isSuccess }
            awaitText("Owner: Test Marco")
            // The new owner no longer shares his own stable.
            await("grantees") { onAllNodesWithContentDescription("Revoke Test Marco").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Delete stable").performClick()
            onNodeWithText("Delete").performClick()
            awaitText("No stables")
            // The stable is gone on the server too: the first page of ten reports a total of zero.
            assertEquals(0, runBlocking { b.adminApi.listAllStables(null, 1, 10) }.totalCount)
        }
    }

    @Test
    fun accessSectionGrantsChangesAndRevokes() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        b.user("Marco")
        runAppUiTest {
            show(b, narrow = true)
            openEditor("Oak Farm")
            onNode(hasSetTextAction() and hasText("Share with")).performTextInput("Marco")
            awaitText("Test Marco · marco@example.com")
            onNodeWithText("Test Marco · marco@example.com").performScrollTo().performClick()
            // A fresh pick grants access with Manage registry on, as the await expects.
            await("grant") { b.server(oak).members.singleOrNull()?.canManageRegistry == true }
            awaitText("Test Marco")
            // A listed user is not offered again, so a pick can't reset his grant.
            onNode(hasSetTextAction() and hasText("Share with")).performTextInput("example")
            awaitText("Test Anna · anna@example.com")
            assertTrue(onAllNodesWithText("Test Marco · marco@example.com").fetchSemanticsNodes().isEmpty())
            // Index 1 is used because another Run herd checks switch comes first on the screen.
            onAllNodesWithText("Run herd checks")[1].performScrollTo().performClick()
            await("change") { b.server(oak).members.single().canRunHerdChecks }
            onNodeWithContentDescription("Revoke Test Marco").performScrollTo().performClick()
            await("revoke") { b.server(oak).members.isEmpty() }
            onNodeWithContentDescription("Close editor").performScrollTo().performClick()
            // Closing the editor returns to the list, which still holds the one stable.
            awaitText("1 stables")
        }
    }

    @Test
    fun aFailedOwnerNotificationsCallRevertsTheToggleAndStaysBusyUntilTheErrorIsDismissed() = TestBackend().use { b ->
        val gone = b.stable(b.user("Anna"), "Oak Farm").copy(id = "missing", ownerReceivesNotifications = true)
        val editingFull = mutableStateOf<StableDto?>(gone)
        val busy = mutableStateOf(setOf(gone.id))
        val reloadKey = mutableStateOf(0)
        val snackbar = SnackbarHostState()
        // runBlocking keeps the call on this thread, and each delay in the polling loop lets the
        // call run up to its snackbar.
        runBlocking {
            val call = launch {
                setOwnerNotificationsAndReport(
                    b.adminApi, gone, true, snackbar, "error", reloadKey, editingFull, false, mutableStateOf(emptyList()), busy,
                )
            }
            while (snackbar.currentSnackbarData == null) delay(10)
            // While the error shows, the flag reads false and the stable is still busy.
            assertEquals(false, editingFull.value?.ownerReceivesNotifications)
            assertEquals(setOf(gone.id), busy.value)
            snackbar.currentSnackbarData!!.dismiss()
            // Dismissing the snackbar lets the call return. Only then is the busy set emptied, and
            // the reload key never moves.
            call.join()
        }
        assertEquals(emptySet(), busy.value)
        assertEquals(0, reloadKey.value)
    }
}
