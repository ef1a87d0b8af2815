/*
 * Lets an admin browse, filter and open user accounts. Typing and chip taps write search and
 * statusFilter at once; an effect copies them, trimmed and with null made empty, into the
 * debounced holders after 300 ms without a change, and those holders both feed loadUsers and form
 * the list's searchKey. Clicking a row stores the user and their id, and the details show only
 * while the two agree. The detail pane receives the list's own state holders rather than copies.
 * Creating a user runs in the screen's scope and reports through the same snackbar.
 */
package alsarix.admin

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import amsadmin.composeapp.generated.resources.user_created
import amsadmin.composeapp.generated.resources.users_empty
import amsadmin.composeapp.generated.resources.users_empty_subtitle
import amsadmin.composeapp.generated.resources.users_search
import amsadmin.composeapp.generated.resources.users_title
import amsadmin.composeapp.generated.resources.users_total
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary
import alsarix.admin.ui.PagedCatalogList
import alsarix.admin.ui.SearchField
import alsarix.admin.ui.SlabBioBoldFamily
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The admin's users: a searchable list, filtered by status, beside the selected user's details.
 * A window of 840 dp or more shows both, unless the details are maximized; a narrower one shows
 * the details in place of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsersListScreen(adminApi: AdminApi, stablesApi: StablesApi) {
    // Tied to this screen's composition, so work launched from click handlers and error callbacks
    // is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // One host for the whole screen, also handed to the detail pane, so every message shows in the
    // same place.
    val snackbarHostState = remember { SnackbarHostState() }
    // Raw text of the search field, updated on every keystroke; only the debounced copy reaches
    // the server.
    val search = remember { mutableStateOf("") }
    // null lists every user; toggleActive reads it to drop a user that no longer matches.
    val statusFilter = remember { mutableStateOf<String?>(null) }
    // Written only by the debounce effect below; loadUsers reads it at call time because it holds
    // the state object, not the string.
    val debouncedSearch = remember { mutableStateOf("") }
    // An empty string, not null, means no filter here, since the effect stores
    // statusFilter.value.orEmpty().
    val debouncedStatusFilter = remember { mutableStateOf("") }
    // A counter whose value means nothing by itself; raising it alters searchKey, e.g. from
    // ann|Active|0 to ann|Active|1, while the filters stay the same.
    val usersReloadKey = remember { mutableStateOf(0) }
    // The rows the list reports through onItemsChanged; shared with the detail pane and watched
    // below to refresh the selected copy.
    val users = remember { mutableStateOf<List<UserSummary>>(emptyList()) }
    // Which user is open; the details show only when selectedUser carries this same id.
    val selectedUserId = remember { mutableStateOf<String?>(null) }
    // The last copy of the selected user, so the details stay while the list reloads.
    val selectedUser = remember { mutableStateOf<UserSummary?>(null) }
    // On narrow windows the pane is given null instead of this holder.
    val detailMaximized = remember { mutableStateOf(false) }
    val showCreateDialog = remember { mutableStateOf(false) }
    // stringResource is composable, so the texts are read here, during composition, and the
    // lambdas and coroutines below capture plain strings.
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val userCreatedMsg = stringResource(Res.string.user_created)
    val totalFmt = stringResource(Res.string.users_total)
    // Remembered per adminApi, so the loader is rebuilt only when another API object is passed in.
    val loadUsers = remember(adminApi) { ListPaneLoadUsers(adminApi, debouncedSearch, debouncedStatusFilter) }

    // Keyed on both raw inputs: each change cancels the running effect and starts a new wait, so a
    // burst of typing ends in one update 300 ms after the last key. Typing " ann " quickly stores
    // "ann"; choosing All stores "".
    LaunchedEffect(search.value, statusFilter.value) {
        delay(300)
        debouncedSearch.value = search.value.trim()
        debouncedStatusFilter.value = statusFilter.value.orEmpty()
    }
    // After each reload, swaps in the fresh copy of the selected user when the new rows contain
    // its id; if they don't, the old copy stays and the details remain shown.
    LaunchedEffect(users.value) {
        users.value.find { it.id == selectedUser.value?.id }?.let { selectedUser.value = it }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.users_title), fontFamily = SlabBioBoldFamily()) },
                actions = { TextButton(onClick = { showCreateDialog.value = true }) { Text("New user") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        BoxWithConstraints(Modifier.padding(padding).fillMaxSize()) {
            // 840 dp is the width from which list and details sit side by side.
            val wide = maxWidth >= 840.dp
            // Runs again whenever the window crosses 840 dp or another user is picked, handing the
            // width class and both holders to resetDetailMaximized.
            LaunchedEffect(wide, selectedUserId.value) { resetDetailMaximized(wide, selectedUserId, detailMaximized) }
            // A copy whose id differs from selectedUserId, or a cleared id, yields null and so
            // hides the details.
            val selected = selectedUser.value?.takeIf { it.id == selectedUserId.value }
            // Examples: nothing selected gives the list only; 1000 dp wide with a selection and
            // not maximized gives both; 1000 dp and maximized gives the details only; 600 dp with
            // a selection gives the details only.
            val showList = selected == null || (wide && !detailMaximized.value)
            Row(Modifier.fillMaxSize()) {
                if (showList) {
                    Column(Modifier.weight(1f)) {
                        SearchField(
                            value = search.value,
                            onValueChange = { search.value = it },
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            placeholder = Res.string.users_search,
                        )
                        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Pairs of the status value and its label; null is the All chip, and a
                            // chip is marked when its value equals statusFilter.
                            listOf(null to "All", "Active" to "Active", "Inactive" to "Inactive").forEach { (status, label) ->
                                FilterChip(
                                    selected = statusFilter.value == status,
                                    onClick = { statusFilter.value = status },
                                    label = { Text(label) },
                                )
                            }
                        }
                        // Search "ann", status Active and reload 2 give the key "ann|Active|2";
                        // any change in one part gives a new key. The total fills the %1$d
                        // placeholder, so a format "%1$d users" with 42 reads "42 users". On
                        // error, the action ListPaneSnackbarError builds is invoked inside the
                        // launched coroutine.
                        PagedCatalogList(
                            searchKey = "${debouncedSearch.value}|${debouncedStatusFilter.value}|${usersReloadKey.value}",
                            fetchPage = { page, size -> loadUsers(page, size) },
                            itemKey = { it.id },
                            emptyIcon = Icons.Filled.Person,
                            emptyTitle = stringResource(Res.string.users_empty),
                            emptySubtitle = stringResource(Res.string.users_empty_subtitle),
                            totalLabel = { totalFmt.replace("%1\$d", it.toString()) },
                            onError = { e -> scope.launch { ListPaneSnackbarError(snackbarHostState, e, errorGeneric)() } },
                            onItemsChanged = { users.value = it },
                            modifier = Modifier.weight(1f),
                        ) { u ->
                            ListItem(
                                headlineContent = { Text("${u.surname} ${u.name}") },
                                supportingContent = { Text(u.email) },
                                trailingContent = { Text(u.status) },
                                colors = if (u.id == selectedUserId.value) {
                                    // The open user's row is tinted with the theme's
                                    // primaryContainer color; the others keep the default colors.
                                    ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                                } else {
                                    ListItemDefaults.colors()
                                },
                                modifier = Modifier.clickable {
                                    // The copy is stored along with the id so the details can show
                                    // at once, without waiting for a reload.
                                    selectedUser.value = u
                                    selectedUserId.value = u.id
                                },
                            )
                        }
                    }
                }
                if (selected != null) {
                    // The divider appears only when both panes share the row.
                    if (showList) VerticalDivider()
                    // With both panes shown the details take 1.4 of 2.4 parts, about 58% of the
                    // width; alone, weight 1 fills the row.
                    UserDetailPane(
                        user = selected,
                        adminApi = adminApi,
                        stablesApi = stablesApi,
                        snackbarHostState = snackbarHostState,
                        errorGeneric = errorGeneric,
                        users = users,
                        usersReloadKey = usersReloadKey,
                        selectedUserId = selectedUserId,
                        statusFilter = statusFilter,
                        detailMaximized = detailMaximized.takeIf { wide },
                        modifier = Modifier.weight(if (showList) 1.4f else 1f),
                    )
                }
            }
        }
    }
    if (showCreateDialog.value) {
        CreateUserDialog(
            onDismiss = { showCreateDialog.value = false },
            onCreate = { req ->
                scope.launch {
                    // Runs in the screen's scope, not the dialog's, so it is not tied to the
                    // dialog's composition; it gets the dialog flag and reload counter as holders,
                    // not values.
                    createUserAndNotify(adminApi, req, snackbarHostState, userCreatedMsg, errorGeneric, showCreateDialog, usersReloadKey)
                }
            },
        )
    }
}
