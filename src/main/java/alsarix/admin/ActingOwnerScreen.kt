/*
 * Lets the admin work as the owner of one stable. A Stables tab lists that owner's stables beside
 * an inline editor for the selected one, and two more tabs show the owner's feeds and herd checks.
 * A launched effect keyed on refreshKey loads the list through listAsActingUser. Only on the first
 * load does it also open the stable the session started from. The list, the selection and
 * refreshKey are shared by the list pane, the editor and saveStableAsActingUser, which receives
 * all three along with the stable it saves. AdminApp shows this screen only while
 * ImpersonationSession.stable is set.
 */
package alsarix.admin

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.HerdChecksApi
import alsarix.admin.network.MyFeedsApi
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.VariationApi
import alsarix.admin.ui.HerdChecksTab
import alsarix.admin.ui.ImpersonationSession
import alsarix.admin.ui.MyFeedsScreen
import alsarix.admin.ui.SlabBioBoldFamily
import alsarix.admin.ui.StableInlineEditor
import alsarix.admin.ui.userSearch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** The parts of the owner's window, in tab order. */
enum class ActingTab(val label: String) { Stables("Stables"), Feeds("Feeds"), HerdChecks("Herd checks") }

/**
 * The window while the admin acts as the owner of [start]: that owner's stables beside an editor
 * whose save and access changes go out as the owner. Ending the session returns to the admin's
 * screens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActingOwnerScreen(
    start: AdminStableDto,
    adminApi: AdminApi,
    stablesApi: StablesApi,
    feedsApi: MyFeedsApi,
    herdChecksApi: HerdChecksApi,
    animalsApi: AnimalsApi,
    variationApi: VariationApi,
) {
    // Saves launch in this composition-bound scope, so they are cancelled when the screen leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Resolved here because stringResource is composable and cannot be called from inside the
    // effect or a launched coroutine.
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val stables = remember { mutableStateOf<List<StableDto>>(emptyList()) }
    val editingStable = remember { mutableStateOf<StableDto?>(null) }
    // Starts at 0, which is how the effect tells the first load from later ones; it is passed to
    // saveStableAsActingUser along with the list and the selection.
    val refreshKey = remember { mutableStateOf(0) }
    val tab = remember { mutableStateOf(ActingTab.Stables) }
    // Each change of refreshKey restarts this effect, and Compose cancels a load that is still
    // running before starting the new one.
    LaunchedEffect(refreshKey.value) {
        try {
            stables.value = stablesApi.listAsActingUser()
            // The stable the session started from opens first.
            if (refreshKey.value == 0) editingStable.value = stables.value.find { it.id == start.id }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation (leaving the composition or a new refresh key) stops
            // the coroutine instead of showing an error snackbar.
            throw e
        } catch (e: Exception) {
            // Falls back to the generic text when the exception carries no message.
            snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Acting as ${start.ownerName}", fontFamily = SlabBioBoldFamily()) },
                actions = { TextButton(onClick = ImpersonationSession::end) { Text("End session") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The tab index is the enum ordinal, so the order of ActingTab entries is both the tab
            // order and the selected index.
            TabRow(selectedTabIndex = tab.value.ordinal) {
                ActingTab.entries.forEach { t ->
                    Tab(selected = tab.value == t, onClick = { tab.value = t }, text = { Text(t.label) })
                }
            }
            // Only the selected tab is composed, so anything the other tabs remember starts again
            // when they are reselected.
            when (tab.value) {
                ActingTab.Stables -> Row(Modifier.fillMaxSize()) {
                    // The list keeps a fixed 280 dp width and the editor takes the rest of the
                    // row.
                    LazyColumn(Modifier.width(280.dp)) {
                        // Keyed by stable id, so rows keep their identity when a reload replaces
                        // the list.
                        items(stables.value, key = { it.id }) { s ->
                            ListItem(
                                headlineContent = { Text(s.name) },
                                supportingContent = s.address?.let { { Text(it) } },
                                colors = if (s.id == editingStable.value?.id) {
                                    // Ids are compared rather than objects, so the highlight stays
                                    // on the right row after a reload brings new copies of the
                                    // same stables.
                                    ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                                } else {
                                    ListItemDefaults.colors()
                                },
                                modifier = Modifier.clickable { editingStable.value = s },
                            )
                        }
                    }
                    // Separates the list from the editor; the divider stays even when no stable is
                    // selected.
                    VerticalDivider()
                    // The editor appears only while a stable is selected, and onClose clears the
                    // selection. Owner-permission, owner-notification, delete and transfer
                    // callbacks are passed as null. Access grants go straight to
                    // updateStableAccess with the seven values the editor supplies.
                    editingStable.value?.let { target ->
                        StableInlineEditor(
                            stable = target,
                            onClose = { editingStable.value = null },
                            onSave = { req ->
                                scope.launch {
                                    // Runs in the screen scope; the helper gets the target stable,
                                    // the request, the snackbar and the shared selection, list and
                                    // refreshKey.
                                    saveStableAsActingUser(stablesApi, target, req, snackbarHostState, errorGeneric, editingStable, stables, refreshKey)
                                }
                            },
                            stablesApi = stablesApi,
                            ownerUserId = start.ownerUserId,
                            onSetOwnerPermissions = null,
                            onSetOwnerNotifications = null,
                            ownerNotificationsBusy = false,
                            onGrantAccess = {
                                    uid, canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
                                    canApproveVariations, canApproveTagApplications, receivesNotifications,
                                ->
                                updateStableAccess(
                                    stablesApi, target, uid, canManageRegistry, canManageGroups, canRunHerdChecks,
                                    canManageHerdImprovement, canApproveVariations, canApproveTagApplications, receivesNotifications,
                                )
                            },
                            onDelete = null,
                            onTransferOwnership = null,
                            transferOwnershipUserSearch = { q -> userSearch(adminApi, q) },
                        )
                    }
                }
                // MyFeedsApi is built with the acting-user id lookup, so this tab issues its calls
                // with that id.
                ActingTab.Feeds -> MyFeedsScreen(feedsApi)
                // Always uses start.id, the stable the session began from, whichever stable is
                // selected in the Stables tab.
                ActingTab.HerdChecks -> HerdChecksTab(start.id, herdChecksApi, animalsApi, variationApi, snackbarHostState)
            }
        }
    }
}
