/*
 * Drives the users list screen against a live backend. It covers filtering and search, the create
 * dialog, the detail pane's saves, deactivation and deletion, stable access grants and the owner
 * card's actions. Each test seeds users and stables through the API and clicks through the screen.
 * It then polls the backend rather than the UI to see what was stored. The helpers find fields and
 * switches by the label they carry, and open selects a user and waits for the detail pane.
 */
package alsarix.admin

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import alsarix.admin.network.UserSummary
import alsarix.admin.telemetry.TelemetryHolder
import alsarix.stubs.StubTelemetry
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class UsersListScreenTest {
    /**
     * Matches an editable node whose text or label equals the given label, since a labelled text
     * field exposes both.
     */
    private fun ComposeUiTest.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

    private fun ComposeUiTest.switch(label: String): SemanticsNodeInteraction = onNode(isToggleable() and hasText(label))

    /**
     * Reads the user back from every page of the server's list. Null means the server no longer
     * has that user.
     */
    private fun TestBackend.server(u: UserSummary): UserSummary? =
        runBlocking { adminApi.listUsersAllPages(null, null) }.find { it.id == u.id }

    private fun ComposeUiTest.open(b: TestBackend, user: UserSummary) {
        setContent { UsersListScreen(b.adminApi, b.stablesApi) }
        awaitText(user.email)
        onNodeWithText(user.email).performClick()
        // Save season only shows once the detail pane for the clicked user is up.
        awaitText("Save season")
    }

    @Test
    fun listFiltersBySearchAndStatusAndOpensTheUser() = TestBackend().use { b ->
        b.user("Anna")
        // Marco is deactivated before the screen loads, so the Inactive filter holds exactly one
        // user.
        val marco = b.user("Marco").also { runBlocking { b.adminApi.deactivate(it.id) } }
        b.user("Lucia")
        runAppUiTest {
            setContent { UsersListScreen(b.adminApi, b.stablesApi) }
            awaitText("3 users")
            onNode(hasText("Inactive") and isSelectable()).performClick()
            awaitText("1 users")
            awaitText(marco.email)
            onNode(hasText("All") and isSelectable()).performClick()
            // Back on All, the search alone must narrow three users down to Lucia.
            onNodeWithText("Search users").performTextInput("luc")
            awaitText("lucia@example.com")
            awaitText("1 users")
            onNodeWithText("lucia@example.com").performClick()
            awaitText("lucia@example.com · Active")
        }
    }

    @Test
    fun createUserDialogCreatesReportsAndCloses() = TestBackend().use { b ->
        val telemetry = StubTelemetry().also { TelemetryHolder.current = it }
        runAppUiTest {
            setContent { UsersListScreen(b.adminApi, b.stablesApi) }
            awaitText("No users")
            onNodeWithText("New user").performClick()
            field("Email").performTextInput("nina@example.com")
            field("Name").performTextInput("Nina")
            field("Surname").performTextInput("Neri")
            onNodeWithText("Create").performClick()
            awaitText("nina@example.com")
            // No node showing Email means the dialog has closed.
            assertTrue(onAllNodesWithText("Email").fetchSemanticsNodes().isEmpty())
            assertTrue("create_user" in telemetry.events)
        }
    }

    @Test
    fun detailPaneSavesNameLimitsSeasonAndEnabled() = TestBackend().use { b ->
        val anna = b.user("Anna")
        runAppUiTest {
            open(b, anna)
            // The name field is found by its current value, Anna.
            field("Anna").performTextReplacement("Annie")
            field("Max stables").performTextInput("3")
            onNodeWithText("Save").performClick()
            await("name") { b.server(anna)?.let { it.name == "Annie" && it.maxStables == 3 } == true }
            // Pairs each time field with its value, giving 6:30 to 18:00. The await then checks
            // the start hour and the end minute.
            listOf("Season start hour", "Start minute", "Season end hour", "End minute").zip(listOf("6", "30", "18", "0"))
                .forEach { (label, value) -> field(label).performTextInput(value) }
            onNodeWithText("Save season").performClick()
            await("season") { b.server(anna)?.let { it.seasonDateStartH == 6 && it.seasonDateEndM == 0 } == true }
            switch("Enabled").performClick()
            await("enabled") { b.server(anna)?.enabled == false }
        }
    }

    @Test
    fun deactivatesAndDeletesTheUser() = TestBackend().use { b ->
        val anna = b.user("Anna")
        runAppUiTest {
            open(b, anna)
            onNodeWithText("Deactivate").performClick()
            // The button label flips to Activate once the screen picks up the new status.
            await("deactivated") { b.server(anna)?.status == "Inactive" }
            awaitText("Activate")
            onNodeWithText("Delete user").performClick()
            // Delete user only asks for confirmation; Delete carries it out.
            onNodeWithText("Delete").performClick()
            await("deleted") { b.server(anna) == null }
            awaitText("No users")
        }
    }

    @Test
    fun grantsAndRevokesAccessToAStable() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        val marco = b.user("Marco")
        runAppUiTest {
            open(b, marco)
            awaitText("Oak Farm")
            // The switch is scrolled into view first, since the access rows can lie below the
            // visible part of the pane.
            switch("Manage registry").performScrollTo().performClick()
            await("grant") { runBlocking { b.adminApi.listUserGrants(marco.id) }.singleOrNull()?.canManageRegistry == true }
            onNodeWithText("Revoke").performScrollTo().performClick()
            await("revoke") { runBlocking { b.adminApi.listUserGrants(marco.id) }.isEmpty() }
            // The revoke also drops Marco from the stable's members as the admin sees them.
            assertTrue(runBlocking { b.stablesApi.getAsAdmin(oak.id, oak.ownerUserId!!) }.members.isEmpty())
        }
    }

    @Test
    fun ownerCardSetsPermissionsNotificationsTransfersDeletesAndCreates() = TestBackend().use { b ->
        val anna = b.user("Anna")
        val oak = b.stable(anna, "Oak Farm")
        val pine = b.stable(anna, "Pine Farm")
        val marco = b.user("Marco")
        // Re-reads Anna's stables from the server on every call.
        fun owned() = runBlocking { b.adminApi.listAllStablesAllPages() }.filter { it.ownerUserId == anna.id }
        // Tall enough for both stables' cards to be on screen.
        runDesktopComposeUiTest(1280, 2400) {
            open(b, anna)
            awaitText("Oak Farm")
            // Index 0 is the first card's switch, which the await expects to belong to Oak Farm.
            onAllNodesWithText("Run herd checks")[0].performScrollTo().performClick()
            await("owner permission") { owned().first { it.id == oak.id }.ownerCanRunHerdChecks }
            onAllNodesWithText("Owner receives notifications")[0].performScrollTo().performClick()
            await("owner notifications") { owned().first { it.id == oak.id }.ownerReceivesNotifications }
            onNodeWithText("Delete Pine Farm").performScrollTo().performClick()
            await("delete") { owned().none { it.id == pine.id } }
            // Test is the surname of both users, yet the next lines require that only Marco is
            // offered, not the current owner Anna.
            onNode(hasSetTextAction() and hasText("Transfer Oak Farm to")).performScrollTo().performTextInput("Test")
            awaitText("Test Marco · ${marco.email}")
            assertTrue(onAllNodesWithText("Test Anna · ${anna.email}").fetchSemanticsNodes().isEmpty())
            onNodeWithText("Test Marco · ${marco.email}").performClick()
            // With Pine Farm deleted and Oak Farm handed to Marco, Anna owns nothing until Elm
            // Farm is created.
            await("transfer") { owned().isEmpty() }
            onNodeWithText("New stable").performScrollTo().performClick()
            field("Stable name").performTextInput("Elm Farm")
            onNodeWithText("Create").performClick()
            await("create") { owned().singleOrNull()?.name == "Elm Farm" }
        }
    }
}
