/*
 * Shows and edits one user. The first list item holds the user's fields and actions, then comes
 * one access card for every stable in the system, plus a dialog to create a stable for the user.
 * Two effects load all stables and the user's grants. Each reruns when user.id or its own refresh
 * key changes, and loadReporting sends failures to the snackbar. Per-user state is remembered with
 * user.id as key, so selecting another user starts from an empty list, no grants, no busy stables
 * and no error. Edits change the shared users list at once and pass reload keys to helpers.
 */
package alsarix.admin

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.owner_self_label
import amsadmin.composeapp.generated.resources.stable_created_for_user
import amsadmin.composeapp.generated.resources.user_activated
import amsadmin.composeapp.generated.resources.user_deactivated
import amsadmin.composeapp.generated.resources.user_updated
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary
import alsarix.admin.ui.SwitchRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/** A one-line field for a number, or nothing. */
@Composable
private fun NumberField(label: String, state: MutableState<String>, modifier: Modifier = Modifier) {
    // Non-digits are dropped as they are typed, so "12a3" becomes "123" and "-5" becomes "5"; the
    // value is always empty or digits only.
    OutlinedTextField(
        state.value,
        { text -> state.value = text.filter { it.isDigit() } },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier,
    )
}

/** Runs [load] and reports its failure in the users screen's snackbar. */
private suspend fun loadReporting(snackbarHostState: SnackbarHostState, errorGeneric: String, load: suspend () -> Unit) {
    // Used by both loading effects, so every load failure is reported the same way.
    try {
        load()
    } catch (e: CancellationException) {
        // Rethrown so a restarted or disposed effect ends quietly instead of reporting an error.
        throw e
    } catch (e: Exception) {
        // Any other failure is shown through the stables list's error reporting.
        showStablesListError(snackbarHostState, e, errorGeneric)
    }
}

/**
 * One user's details: status, name, limits and season, and every stable with what the user may do
 * there. [detailMaximized] is null when the window is too narrow to maximize.
 */
@Composable
fun UserDetailPane(
    user: UserSummary,
    adminApi: AdminApi,
    stablesApi: StablesApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    users: MutableState<List<UserSummary>>,
    usersReloadKey: MutableState<Int>,
    selectedUserId: MutableState<String?>,
    statusFilter: MutableState<String?>,
    detailMaximized: MutableState<Boolean>?,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Keyed on user.id, like the states below, so they reset when another user is selected but not
    // when the same user is updated.
    val stables = remember(user.id) { mutableStateOf<List<AdminStableDto>>(emptyList()) }
    val grants = remember(user.id) { mutableStateOf<Map<String, StableAccessGrantDto>>(emptyMap()) }
    val busyIds = remember(user.id) { mutableStateOf<Set<String>>(emptySet()) }
    val actionError = remember(user.id) { mutableStateOf<String?>(null) }
    val accessRefreshKey = remember(user.id) { mutableStateOf(0) }
    val stablesRefreshKey = remember(user.id) { mutableStateOf(0) }
    // Not keyed on the user. An open dialog stays open after switching users and still targets the
    // user it was opened for.
    val createStableForUser = remember { mutableStateOf<UserSummary?>(null) }
    val stableCreatedMsg = stringResource(Res.string.stable_created_for_user)
    val ownerSelfLabel = stringResource(Res.string.owner_self_label)
    // Loads every stable, not only the user's; each card then decides between owner and grant.
    LaunchedEffect(user.id, stablesRefreshKey.value) {
        loadReporting(snackbarHostState, errorGeneric) { stables.value = adminApi.listAllStablesAllPages() }
    }
    LaunchedEffect(user.id, accessRefreshKey.value) {
        // Grants are indexed by stable id, so each card finds its grant in one lookup; with a
        // repeated stable id the last grant wins.
        loadReporting(snackbarHostState, errorGeneric) { grants.value = adminApi.listUserGrants(user.id).associateBy { it.stableId } }
    }

    // The item content and the item count read one copy of the list, so an index always fits.
    val list = stables.value
    // Built from the same list copy as the item count below; it returns a function of the item
    // scope and an index.
    val stableItem = StableAccessItemContent(
        list, user, grants, busyIds, scope, adminApi, errorGeneric, ownerSelfLabel, actionError, stables,
        stablesApi, snackbarHostState, accessRefreshKey, stablesRefreshKey,
    )
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The first item carries the user's fields, so they scroll with the stable cards.
        item {
            UserDetailFields(
                user, adminApi, scope, snackbarHostState, errorGeneric, users, usersReloadKey, selectedUserId, statusFilter,
                detailMaximized,
            )
        }
        item {
            HorizontalDivider()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Stables", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Opens the creation dialog for this user.
                TextButton(onClick = { createStableForUser.value = user }) { Text("New stable") }
            }
            // Shows the last failed card action's message; run clears it when the next action
            // starts.
            actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        // Keyed by stable id, which must be unique because LazyColumn rejects duplicate keys.
        items(list.size, key = { list[it].id }) { index -> stableItem(this, index) }
    }

    // The dialog stays open until createStableForUser is cleared, either by Cancel or by the
    // helper, which receives that state.
    createStableForUser.value?.let { target ->
        CreateStableForUserDialog(
            userName = "${target.surname} ${target.name}",
            onDismiss = { createStableForUser.value = null },
            onCreate = { req ->
                scope.launch {
                    // Receives stablesRefreshKey, so a created stable can be reloaded into the
                    // list.
                    createStableForUserAndNotify(
                        adminApi, target, req, snackbarHostState, stableCreatedMsg, errorGeneric, createStableForUser, stablesRefreshKey,
                    )
                }
            },
        )
    }
}

/**
 * The pane's first item: a header with maximize and close, status and delete buttons, the enabled
 * switch, name and limit fields, and the season fields. Every action launches a helper in the
 * pane's scope.
 */
@Composable
private fun UserDetailFields(
    user: UserSummary,
    adminApi: AdminApi,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    users: MutableState<List<UserSummary>>,
    usersReloadKey: MutableState<Int>,
    selectedUserId: MutableState<String?>,
    statusFilter: MutableState<String?>,
    detailMaximized: MutableState<Boolean>?,
) {
    // Resolved during composition because the click handlers and coroutines cannot call
    // stringResource.
    val userUpdatedMsg = stringResource(Res.string.user_updated)
    val userActivatedMsg = stringResource(Res.string.user_activated)
    val userDeactivatedMsg = stringResource(Res.string.user_deactivated)
    // The fields start again from each new copy of the user.
    val name = remember(user) { mutableStateOf(user.name) }
    val surname = remember(user) { mutableStateOf(user.surname) }
    // A missing limit shows as an empty field, and saving an empty field sends null through
    // toIntOrNull.
    val maxStables = remember(user) { mutableStateOf(user.maxStables?.toString().orEmpty()) }
    // Four states in fixed order: start hour, start minute, end hour, end minute, matching the
    // labels and the destructuring below.
    val season = remember(user) {
        listOf(user.seasonDateStartH, user.seasonDateStartM, user.seasonDateEndH, user.seasonDateEndM)
            .map { mutableStateOf(it?.toString().orEmpty()) }
    }
    // Keyed on user.id rather than the whole user, so a refreshed copy of the same user resets the
    // fields but keeps the dialog open.
    val confirmDelete = remember(user.id) { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${user.surname} ${user.name}", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // A null state means the window is too narrow, so no maximize button is shown.
            if (detailMaximized != null) {
                IconButton(onClick = { detailMaximized.value = !detailMaximized.value }) {
                    Icon(
                        if (detailMaximized.value) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
                        contentDescription = if (detailMaximized.value) "Restore" else "Maximize",
                    )
                }
            }
            // Clearing the selection closes this pane.
            IconButton(onClick = { selectedUserId.value = null }) { Icon(Icons.Filled.Close, contentDescription = "Close user") }
        }
        Text("${user.email} · ${user.status}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the exact status "Active" counts as active; any other value shows Activate and
            // sends "Active".
            val deactivating = user.status == "Active"
            Button(onClick = {
                val next = if (deactivating) "Inactive" else "Active"
                // Shown at once; toggleActive puts the previous status back when the call fails.
                users.value = users.value.map { if (it.id == user.id) it.copy(status = next) else it }
                scope.launch {
                    // The old status goes last, and the deactivate/activate choice goes first, so
                    // the helper picks its message and can restore the old status.
                    toggleActive(
                        deactivating, adminApi, user, next, snackbarHostState, userDeactivatedMsg, userActivatedMsg, errorGeneric,
                        statusFilter, selectedUserId, usersReloadKey, users, user.status,
                    )
                }
            }) { Text(if (deactivating) "Deactivate" else "Activate") }
            TextButton(onClick = { confirmDelete.value = true }) { Text("Delete user", color = MaterialTheme.colorScheme.error) }
        }
        // Unlike the status button, nothing changes locally first; the helper's result is invoked
        // at once inside the launched coroutine.
        SwitchRow("Enabled", user.enabled) { enabled ->
            scope.launch { DetailPaneSetEnabled(adminApi, user, enabled, snackbarHostState, errorGeneric, users, usersReloadKey)() }
        }
        OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(surname.value, { surname.value = it }, label = { Text("Surname") }, singleLine = true)
        NumberField("Max stables", maxStables)
        // Name and surname are trimmed before sending; an empty limit becomes null.
        Button(onClick = {
            scope.launch {
                updateUserFromDetail(
                    adminApi, user, name.value.trim(), surname.value.trim(), maxStables.value.toIntOrNull(), snackbarHostState,
                    userUpdatedMsg, errorGeneric, users, usersReloadKey,
                )
            }
        }) { Text("Save") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("Season start hour", "Start minute", "Season end hour", "End minute").forEachIndexed { i, label ->
                NumberField(label, season[i], Modifier.weight(1f))
            }
        }
        // Enabled only when all four season fields are filled; the click destructures the four
        // parsed numbers in state order.
        Button(
            enabled = season.all { it.value.isNotEmpty() },
            onClick = {
                val (sh, sm, eh, em) = season.map { it.value.toInt() }
                scope.launch { DetailPaneSaveDates(adminApi, user, sh, sm, eh, em, snackbarHostState, errorGeneric, users, usersReloadKey)() }
            },
        ) { Text("Save season") }
    }

    // The dialog closes before the delete request launches, so it cannot be confirmed twice for
    // one request.
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            title = { Text("Delete ${user.surname} ${user.name}?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete.value = false
                    scope.launch { deleteUserAndReload(adminApi, user, snackbarHostState, errorGeneric, selectedUserId, usersReloadKey) }
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete.value = false }) { Text("Cancel") } },
        )
    }
}
