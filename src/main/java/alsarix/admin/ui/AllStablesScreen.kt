/*
 * Shows every stable and lets an admin edit any of them. The first AllStablesScreen creates
 * remembered MutableState holders and passes the same holders through stablesScreenBody and
 * allStablesScreenContent to the list pane, the editor pane and the request handlers, which read
 * them when they run. Opening a stable raises a load generation and fetches its full record.
 * Closing the editor raises the generation again, so late results are dropped. After a successful
 * change, the coroutine bodies raise a reload counter so the paged list refetches. At 840 dp or
 * wider, the list and the editor sit side by side; otherwise an animation swaps them. The second
 * AllStablesScreen only filters locally and forwards create and update calls to its caller.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.a11y_collapse
import amsadmin.composeapp.generated.resources.a11y_expand
import amsadmin.composeapp.generated.resources.all_stables_empty
import amsadmin.composeapp.generated.resources.all_stables_empty_subtitle
import amsadmin.composeapp.generated.resources.all_stables_filter_ph
import amsadmin.composeapp.generated.resources.all_stables_owner_label
import amsadmin.composeapp.generated.resources.all_stables_search
import amsadmin.composeapp.generated.resources.all_stables_title
import amsadmin.composeapp.generated.resources.all_stables_total
import amsadmin.composeapp.generated.resources.btn_dismiss
import amsadmin.composeapp.generated.resources.btn_refresh
import amsadmin.composeapp.generated.resources.common_error_generic
import amsadmin.composeapp.generated.resources.horse_count
import amsadmin.composeapp.generated.resources.member_count
import amsadmin.composeapp.generated.resources.nav_stables
import amsadmin.composeapp.generated.resources.stables_updated
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminHorseDto
import alsarix.admin.network.AdminOwnerDto
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.ApiException
import alsarix.admin.network.StableDto
import alsarix.admin.network.StableInput
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest
import alsarix.admin.session.SessionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Stateful entry point: it owns all screen state and resolves the strings the handlers need, then
 * hands layout to stablesScreenBody inside a Scaffold whose snackbar host shows every error
 * message. The default onStableClick calls ImpersonationSession.startForStable for the clicked
 * stable unless session.isReadOnlyViewMode is set. Passing null makes row clicks outside the
 * editor do nothing, while the edit icon still opens the editor.
 */
@Composable
fun AllStablesScreen(
    adminApi: AdminApi,
    stablesApi: StablesApi,
    session: SessionStore,
    onStableClick: ((AdminStableDto) -> Unit)? = {
        if (!session.isReadOnlyViewMode) {
            ImpersonationSession.startForStable(it)
        }
    },
) {
    // The states are handed down as holders, so the list, the editor and the handlers share them.
    val searchText = remember { mutableStateOf("") }
    // Holds the trimmed query that is actually sent. It lags the typed text by the 300 ms debounce
    // below, and StablesListPane shows a spinner while the two differ.
    val debouncedSearch = remember { mutableStateOf("") }
    // Reload counter: any increase changes the paged list's query key and so restarts loading from
    // the first page. Only the change matters, not the number itself.
    val stablesReloadKey = remember { mutableStateOf(0) }
    // Last rows reported by the paged list. The owner-notification toggle patches this list
    // optimistically and reverts it on failure.
    val stables = remember { mutableStateOf<List<AdminStableDto>>(emptyList()) }
    // Admin row of the stable being edited. Non-null means inline mode: on wide windows the editor
    // opens beside the list, and on narrow ones it replaces the list.
    val editingAdmin = remember { mutableStateOf<AdminStableDto?>(null) }
    // Full record of the edited stable. It is null while loading, which makes EditorPane show a
    // spinner.
    val editingFull = remember { mutableStateOf<StableDto?>(null) }
    val editingLoading = remember { mutableStateOf(false) }
    // Load generation, raised each time the editor opens or closes; an editor load whose captured
    // generation no longer matches is discarded. Example: opening stable A sets 1, and opening B
    // before A returns sets 2, so A's late result is ignored.
    val editorLoadGeneration = remember { mutableStateOf(0) }
    // Ids of stables whose owner-notification request is still in flight. A toggle for an id in
    // this set is ignored, and the editor shows that stable as busy.
    val ownerNotificationInProgressIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // Strings are resolved here because stringResource can only be called during composition,
    // while the handlers and coroutines that show these messages run outside it.
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val stablesUpdated = stringResource(Res.string.stables_updated)
    val totalLabelFmt = stringResource(Res.string.all_stables_total)
    val emptyTitle = stringResource(Res.string.all_stables_empty)
    val emptySubtitle = stringResource(Res.string.all_stables_empty_subtitle)
    // Debounce the search input before it is applied
    LaunchedEffect(searchText.value) {
        // LaunchedEffect restarts on every change of the typed text and cancels the pending delay,
        // so only a 300 ms pause applies the query. Typing "oak" quickly therefore leads to one
        // search for "oak", not three, and surrounding spaces are trimmed off.
        delay(300)
        debouncedSearch.value = searchText.value.trim()
    }
    // Recomputed on every recomposition, so it flips as soon as editingAdmin is set or cleared;
    // both the wide and the narrow layout follow it.
    val inlineMode = editingAdmin.value != null

    Scaffold(
        topBar = {
            @OptIn(ExperimentalMaterial3Api::class)
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(Res.string.all_stables_title),
                        fontFamily = SlabBioBoldFamily(),
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        stablesScreenBody(
            scope = coroutineScope,
            stablesApi = stablesApi,
            errorGeneric = errorGeneric,
            adminApi = adminApi,
            inlineMode = inlineMode,
            editingFull = editingFull,
            editingAdmin = editingAdmin,
            snackbarHostState = snackbarHostState,
            stablesReloadKey = stablesReloadKey,
            editorLoadGeneration = editorLoadGeneration,
            editingLoading = editingLoading,
            ownerNotificationInProgressIds = ownerNotificationInProgressIds,
            stables = stables,
            search = searchText,
            debouncedSearch = debouncedSearch,
            emptyTitle = emptyTitle,
            emptySubtitle = emptySubtitle,
            totalLabelFmt = totalLabelFmt,
            onStableClick = { onStableClick?.invoke(it) },
            padding = padding,
        )
    }
}

/**
 * Stables management screen — create and edit all stables, regardless of owner.
 *
 * Layout:
 * - Left panel: scrollable stable list with search
 * - Right panel: create/edit form (name + owner + operations)
 */
@Composable
fun AllStablesScreen(
    stables: List<AdminStableDto>,
    owners: List<AdminOwnerDto>,
    onCreateStable: (name: String, ownerId: String, ops: List<String>) -> Unit,
    onUpdateStable: (id: String, name: String, ops: List<String>) -> Unit,
    error: String?,
    onRefresh: () -> Unit,
    allHorses: List<AdminHorseDto> = emptyList(),
    onClearError: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The row picked for editing; null means the management card has no stable. It is remembered
    // locally, so it resets when this composable leaves composition.
    var selectedStable by remember { mutableStateOf<AdminStableDto?>(null) }
    var filterText by remember { mutableStateOf("") }

    // Recomputed only when the list or the filter text changes. Matching is a case-insensitive
    // substring test on the name and the owner name, and a blank filter keeps every row. Example:
    // " Oak " becomes "oak" and matches a stable named "Red Oak Yard".
    val filtered = remember(stables, filterText) {
        val query = filterText.trim().lowercase()
        stables.filter { s ->
            query.isBlank() ||
                s.name.lowercase().contains(query) ||
                s.ownerName.lowercase().contains(query)
        }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Title bar
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(Res.string.nav_stables), style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.weight(1f))
            // Refresh only calls onRefresh; reloading the lists is up to the caller.
            TextButton(onClick = onRefresh) { Text(stringResource(Res.string.btn_refresh)) }
        }

        // Error banner
        if (error != null) {
            // Shown whenever the caller passes a non-null error. Dismiss calls onClearError, and
            // the banner stays until the caller clears error.
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.errorContainer,
                shape = MaterialTheme.shapes.small,
            ) {
                Row(modifier = Modifier.padding(8.dp, 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                    TextButton(onClick = onClearError) { Text(stringResource(Res.string.btn_dismiss)) }
                }
            }
        }

        HorizontalDivider()

        // The left panel is fixed at 280 dp; the right panel fills the remaining width and scrolls
        // vertically.
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {

            // ── Left panel ─────────────────────────────────────────────────
            Column(
                modifier = Modifier
                    .width(280.dp)
                    .fillMaxHeight()
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    OutlinedTextField(
                        value = filterText,
                        onValueChange = { filterText = it },
                        label = { Text(stringResource(Res.string.all_stables_filter_ph)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                HorizontalDivider()

                // Covers both an empty source list and a filter that matches nothing; both show
                // the same empty text.
                if (filtered.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
                        Text(
                            stringResource(Res.string.all_stables_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Rows are keyed by id, so each row keeps its identity when the filter
                        // changes. No onClick is passed, so tapping the card does nothing here,
                        // and only the edit icon selects the stable.
                        items(filtered, key = { it.id }) { stable ->
                            AllStablesRow(
                                stable = stable,
                                selected = stable.id == selectedStable?.id,
                                onEdit = { selectedStable = stable },
                            )
                            HorizontalDivider()
                        }
                    }
                }
            }

            // ── Right panel ─────────────────────────────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Create and update both clear the selection before forwarding to the caller, so
                // the card drops the edited stable at once, whatever the call's outcome. Cancel
                // only clears the selection.
                AllStablesMgmtCard(
                    stable = selectedStable,
                    owners = owners,
                    horses = allHorses,
                    onCreate = { name, ownerId, ops ->
                        selectedStable = null
                        onCreateStable(name, ownerId, ops)
                    },
                    onUpdate = { id, name, ops ->
                        selectedStable = null
                        onUpdateStable(id, name, ops)
                    },
                    onCancel = { selectedStable = null },
                )
            }
        }
    }
}

/**
 * One stable in the list as a card: icon, name, address, owner, operations, inactive-owner badge,
 * animal count, member/pasture counts and edit button. Tapping the card calls onClick, and the edit
 * icon handles its own tap through onEdit. When selected is true, every text and icon colour
 * switches to the onPrimaryContainer family so it stays readable on the primaryContainer background.
 */
@Composable
private fun AllStablesRow(
    stable: AdminStableDto,
    selected: Boolean = false,
    onClick: () -> Unit = {},
    onEdit: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Secondary texts use onPrimaryContainer at reduced alpha on a selected row.
    val secondary = if (selected) cs.onPrimaryContainer.copy(alpha = 0.8f) else cs.onSurfaceVariant
    // Selected rows switch to primaryContainer colours; unselected rows use the default card
    // colours.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) {
            CardDefaults.cardColors(
                containerColor = cs.primaryContainer,
                contentColor = cs.onPrimaryContainer,
            )
        } else {
            CardDefaults.cardColors()
        },
        // Selected rows get a thin primary-coloured outline.
        border = if (selected) BorderStroke(1.dp, cs.primary) else null,
    ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon tile inverts on selection, with a primary fill and an onPrimary
                    // tint, so it still stands out against the primaryContainer card.
                    Box(
                        modifier = Modifier
                            .size(40.dp)
                            .background(
                                if (selected) cs.primary else cs.primaryContainer,
                                MaterialTheme.shapes.medium,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Home,
                            contentDescription = null,
                            tint = if (selected) cs.onPrimary else cs.onPrimaryContainer,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            stable.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (selected) cs.onPrimaryContainer else cs.primary,
                        )
                        // A null or blank address hides the line instead of leaving an empty gap.
                        if (!stable.address.isNullOrBlank()) {
                            Text(
                                stable.address,
                                style = MaterialTheme.typography.bodySmall,
                                color = secondary,
                            )
                        }
                        // The owner name is passed as the argument of the all_stables_owner_label
                        // resource.
                        Text(
                            stringResource(Res.string.all_stables_owner_label, stable.ownerName),
                            style = MaterialTheme.typography.bodySmall,
                            color = secondary,
                        )
                        // Operations are joined with a comma and a space, so ["A", "B"] shows as
                        // "A, B"; an empty list hides the line.
                        if (stable.operations.isNotEmpty()) {
                            Text(
                                stable.operations.joinToString(", "),
                                color = secondary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // The badges sit under the texts, so a narrow list still leaves the name
                        // its width.
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            modifier = Modifier.padding(top = 4.dp),
                        ) {
                            // This badge appears only when the owner is inactive.
                            if (!stable.isOwnerActive) {
                                InactiveOwnerBadge()
                            }
                            // With a null cowCount, the badge is not drawn, so no stray gap is left.
                            stable.cowCount?.let { count ->
                                AdminStateBadge(
                                    label = "$count animals",
                                    color = if (selected) {
                                        cs.onPrimaryContainer
                                    } else {
                                        cs.onSurfaceVariant.copy(alpha = 0.75f)
                                    },
                                )
                            }
                            // Member and pasture counts share one badge that every row draws; 5
                            // members and 2 pastures read "5m / 2p".
                            Surface(shape = MaterialTheme.shapes.small, color = cs.surfaceVariant) {
                                Text(
                                    "${stable.memberCount}m / ${stable.pastureCount}p",
                                    style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                )
                            }
                        }
                    }
                    Spacer(Modifier.width(4.dp))
                    // The edit button has its own click target, so its tap calls onEdit and not
                    // the card's onClick.
                    IconButton(onClick = onEdit) {
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = "Edit stable",
                            tint = if (selected) cs.onPrimaryContainer else cs.primary,
                        )
                    }
                }
            }
}

/**
 * Small error-coloured "inactive" label used for rows whose owner is not active.
 */
@Composable
private fun InactiveOwnerBadge() {
    val cs = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.small,
        color = cs.errorContainer,
        contentColor = cs.onErrorContainer,
    ) { Text("inactive", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
}

// ── Editor pane helpers ────────────────────────────────────────────────────────

@Composable
private fun EditorPane(
    full: StableDto?,
    loading: Boolean,
    ownerUserId: String,
    stablesApi: StablesApi,
    onClose: () -> Unit,
    onSave: (UpdateStableRequest) -> Unit,
    onSetOwnerPermissions: ((Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit)? = null,
    onSetOwnerNotifications: ((Boolean) -> Unit)? = null,
    ownerNotificationsBusy: Boolean = false,
    onGrantAccess: (suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onTransferOwnership: ((String) -> Unit)? = null,
    transferOwnershipUserSearch: (suspend (String) -> List<Pair<String, String>>)? = null,
) {
    // The spinner shows while loading is true or no full record exists. After a failed load, full
    // stays null, so the spinner remains until editingAdmin is cleared. StableInlineEditor is
    // composed only when both checks pass.
    when {
        loading || full == null -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AmsLoadingIndicator()
            }
        }
        else -> StableInlineEditor(
            stable                      = full,
            onClose                     = onClose,
            onSave                      = onSave,
            stablesApi                  = stablesApi,
            ownerUserId                 = ownerUserId,
            onSetOwnerPermissions       = onSetOwnerPermissions,
            onSetOwnerNotifications     = onSetOwnerNotifications,
            ownerNotificationsBusy      = ownerNotificationsBusy,
            onGrantAccess               = onGrantAccess,
            onDelete                    = onDelete,
            onTransferOwnership         = onTransferOwnership,
            transferOwnershipUserSearch = transferOwnershipUserSearch,
        )
    }
}

/**
 * Plain accessors over the shared holders. Writes go straight to the MutableState, so every
 * composable that read the value recomposes.
 */
internal fun writeEditingAdmin(editingAdmin: MutableState<AdminStableDto?>, value: AdminStableDto?) {
    editingAdmin.value = value
}

internal fun readEditingAdmin(editingAdmin: MutableState<AdminStableDto?>): AdminStableDto? = editingAdmin.value

internal fun readEditingFull(editingFull: MutableState<StableDto?>): StableDto? = editingFull.value

internal fun writeEditingFull(editingFull: MutableState<StableDto?>, value: StableDto?) {
    editingFull.value = value
}

private fun readEditingLoading(editingLoading: MutableState<Boolean>): Boolean = editingLoading.value

private fun writeEditingLoading(editingLoading: MutableState<Boolean>, value: Boolean) {
    editingLoading.value = value
}

internal fun readEditorLoadGeneration(editorLoadGeneration: MutableState<Int>): Int = editorLoadGeneration.value

internal fun writeEditorLoadGeneration(editorLoadGeneration: MutableState<Int>, value: Int) {
    editorLoadGeneration.value = value
}

internal fun readOwnerNotificationInProgressIds(ownerNotificationInProgressIds: MutableState<Set<String>>): Set<String> = ownerNotificationInProgressIds.value

internal fun writeOwnerNotificationInProgressIds(ownerNotificationInProgressIds: MutableState<Set<String>>, value: Set<String>) {
    ownerNotificationInProgressIds.value = value
}

internal fun readStablesReloadKey(stablesReloadKey: MutableState<Int>): Int = stablesReloadKey.value

internal fun writeStablesReloadKey(stablesReloadKey: MutableState<Int>, value: Int) {
    stablesReloadKey.value = value
}

internal fun setSearch(search: MutableState<String>, value: String) {
    search.value = value
}

internal fun setStables(stables: MutableState<List<AdminStableDto>>, value: List<AdminStableDto>) {
    stables.value = value
}

/**
 * Adds one to the reload counter, for example 4 to 5. This changes the list's query key and forces
 * a reload from the first page.
 */
internal fun reloadStables(stablesReloadKey: MutableState<Int>) {
    writeStablesReloadKey(stablesReloadKey, readStablesReloadKey(stablesReloadKey) + 1)
}

/**
 * Opens the editor for a stable and loads its full record as admin. The row is set at once, so the
 * list highlights it and the layout enters inline mode while the record loads. The result is
 * written only if this request is still the latest one for that stable.
 */
private fun openEditor(
    scope: CoroutineScope,
    editorLoadGeneration: MutableState<Int>,
    editingAdmin: MutableState<AdminStableDto?>,
    editingFull: MutableState<StableDto?>,
    editingLoading: MutableState<Boolean>,
    stablesApi: StablesApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stable: AdminStableDto,
) {
    // Raising the generation before launching marks any earlier load as stale. The new value is
    // captured so it can be compared when this load returns.
    writeEditorLoadGeneration(editorLoadGeneration, readEditorLoadGeneration(editorLoadGeneration) + 1)
    val requestGeneration = readEditorLoadGeneration(editorLoadGeneration)
    writeEditingAdmin(editingAdmin, stable)
    // Clearing the previous record keeps the editor from showing the old stable's details while
    // the new one loads.
    writeEditingFull(editingFull, null)
    writeEditingLoading(editingLoading, true)
    scope.launch {
        // Results of a load that was superseded or whose stable is no longer edited are dropped.
        runCatching { stablesApi.getAsAdmin(stable.id, stable.ownerUserId) }
            .onSuccess { full ->
                if (requestGeneration != readEditorLoadGeneration(editorLoadGeneration)) return@onSuccess
                if (readEditingAdmin(editingAdmin)?.id != stable.id) return@onSuccess
                writeEditingFull(editingFull, full)
                writeEditingLoading(editingLoading, false)
            }
            .onFailure { e ->
                if (requestGeneration != readEditorLoadGeneration(editorLoadGeneration)) return@onFailure
                if (readEditingAdmin(editingAdmin)?.id != stable.id) return@onFailure
                writeEditingLoading(editingLoading, false)
                // showSnackbar suspends until the message is dismissed or times out, so the editor
                // closes only after the message goes away.
                snackbarHostState.showSnackbar(e.message ?: errorGeneric)
                writeEditingAdmin(editingAdmin, null)
            }
    }
}

@Composable
private fun snackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

/**
 * Wraps the content in BoxWithConstraints so that allStablesScreenContent, an extension on its
 * scope, can read maxWidth to choose between the wide and the narrow layout.
 */
@Composable
private fun stablesScreenBody(
    scope: CoroutineScope,
    stablesApi: StablesApi,
    errorGeneric: String,
    adminApi: AdminApi,
    inlineMode: Boolean,
    editingFull: MutableState<StableDto?>,
    editingAdmin: MutableState<AdminStableDto?>,
    snackbarHostState: SnackbarHostState,
    stablesReloadKey: MutableState<Int>,
    editorLoadGeneration: MutableState<Int>,
    editingLoading: MutableState<Boolean>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
    stables: MutableState<List<AdminStableDto>>,
    search: MutableState<String>,
    debouncedSearch: MutableState<String>,
    emptyTitle: String,
    emptySubtitle: String,
    totalLabelFmt: String,
    onStableClick: (AdminStableDto) -> Unit,
    padding: PaddingValues,
) {
    BoxWithConstraints(
        modifier =
            Modifier
                .padding(padding)
                .fillMaxSize(),
    ) {
        allStablesScreenContent(
            scope,
            stablesApi,
            errorGeneric,
            adminApi,
            inlineMode,
            editingFull,
            editingAdmin,
            snackbarHostState,
            stablesReloadKey,
            editorLoadGeneration,
            editingLoading,
            ownerNotificationInProgressIds,
            stables,
            search,
            debouncedSearch,
            emptyTitle,
            emptySubtitle,
            totalLabelFmt,
            onStableClick,
        )
    }
}

/**
 * List side of the screen: a search field, then a paged list of stables fetched through
 * adminApi.listAllStables. Each item shows a selectable row from StablesListItem with an
 * expandable catalog card below it.
 */
@Composable
private fun StablesListPane(
    search: MutableState<String>,
    debouncedSearch: MutableState<String>,
    adminApi: AdminApi,
    emptyTitle: String,
    emptySubtitle: String,
    totalLabelFmt: String,
    scope: CoroutineScope,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    stables: MutableState<List<AdminStableDto>>,
    inlineMode: Boolean,
    stablesApi: StablesApi,
    onStableClick: (AdminStableDto) -> Unit,
    editingAdmin: MutableState<AdminStableDto?>,
    editorLoadGeneration: MutableState<Int>,
    editingFull: MutableState<StableDto?>,
    editingLoading: MutableState<Boolean>,
    modifier: Modifier,
) {
    // True while the trimmed typed text differs from the debounced query. Trailing spaces alone
    // never make it pending, because both sides are trimmed.
    val searchPending = search.value.trim() != debouncedSearch.value
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The field shows the raw text, and each keystroke updates only search; the debounce in
        // AllStablesScreen later copies it to debouncedSearch.
        SearchField(
            value = search.value,
            onValueChange = { onSearchChanged(search, it) },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = Res.string.all_stables_search,
        )
        // While a search is pending, a spinner replaces the list, so no page is fetched for a
        // half-typed query. Once the query settles, the list key becomes for example "oak|2", and
        // a later reload turns it into "oak|3". Each page request sends a blank query as null and
        // asks for 30 rows.
        if (searchPending) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { AmsLoadingIndicator() }
        } else {
        // The query key combines the search and the reload counter, so a new search
        // or a reload restarts paging from the first page.
        PagedCatalogList(
            searchKey = debouncedSearch.value + "|" + stablesReloadKey.value,
            fetchPage = { page, pageSize ->
                adminApi.listAllStables(
                    search = debouncedSearch.value.ifBlank { null },
                    page = page,
                    pageSize = pageSize,
                )
            },
            itemKey = { it.id },
            emptyIcon = Icons.Filled.Home,
            emptyTitle = emptyTitle,
            emptySubtitle = emptySubtitle,
            totalLabel = { totalLabel(totalLabelFmt, it) },
            onError = { e ->
                scope.launch {
                    // Errors go to the snackbar through the remembered coroutine scope. A blank
                    // user-facing message falls back to the generic error text.
                    val msg = userFacingMessage(e)
                    snackbarHostState.showSnackbar(msg.ifBlank { errorGeneric })
                }
            },
            onItemsChanged = { items -> onStablesLoaded(stables, items) },
            modifier = Modifier.weight(1f),
            pageSize = 30,
        ) { stable ->
            // The row opens the editor or the stable; the card under it expands the stable's
            // catalog details.
            var expanded by remember(stable.id) { mutableStateOf(false) }
            // Each item stacks the row and the card. The expanded flag is keyed on the stable id,
            // so it resets when the item shows a different stable.
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // StablesListItem handles selection and opening the editor for this stable.
                // Separately, the pager's loaded rows are copied into the stables holder through
                // onItemsChanged.
                StablesListItem(
                    inlineMode, scope, stablesApi, errorGeneric, onStableClick, editingAdmin,
                    editorLoadGeneration, editingFull, editingLoading, snackbarHostState, stable,
                )
                // Clicking the card and pressing its expand button both toggle the same flag.
                AdminStableCard(
                    stable = stable,
                    onClick = { expanded = !expanded },
                    isExpanded = expanded,
                    onToggleExpand = { expanded = !expanded },
                )
            }
        }
        }
    }
}

/**
 * Catalog card for one stable: avatar, name, horse and member chips, and an expand toggle. When
 * expanded it appends StableExpandedDetails. The caller owns the expansion state and passes it in
 * as isExpanded.
 */
@Composable
private fun AdminStableCard(
    stable: AdminStableDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false,
    onToggleExpand: () -> Unit = {},
) {
    // Spacing values come from LocalKeyPadding, so the card follows the current key-padding set.
    val kp = LocalKeyPadding.current
    AmsCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag(TestTags.GlobalStables.row),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(kp.screenPadding).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AmsAvatar(
                name = stable.name,
                imageUrl = stable.logoUrl,
                placeholderIcon = Icons.Filled.Home,
                size = 44.dp,
                modifier = Modifier.padding(end = kp.itemSpacing),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(kp.itemSpacing),
            ) {
                Text(stable.name, style = MaterialTheme.typography.titleMedium)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(kp.cardSpacing),
                    verticalArrangement = Arrangement.spacedBy(kp.itemSpacing),
                ) {
                    // The chips are display-only and do nothing on click. The first count picks the
                    // plural form and the second fills the number, so 1 and 2 horses get different
                    // wording.
                    AssistChip(
                        onClick = {},
                        label = { Text(pluralStringResource(Res.plurals.horse_count, stable.horseCount, stable.horseCount)) },
                    )
                    AssistChip(
                        onClick = {},
                        label = { Text(pluralStringResource(Res.plurals.member_count, stable.memberCount, stable.memberCount)) },
                    )
                }
            }
            // Expand toggle; when focused, the right arrow expands and the left arrow collapses.
            IconButton(
                onClick = onToggleExpand,
                modifier = Modifier
                    .testTag(TestTags.GlobalStables.rowExpand)
                    .onKeyEvent { key ->
                        when (key.key) {
                            // Returning true consumes the key. When the card is already in the
                            // requested state, the handler returns false and the key passes on,
                            // for example to focus movement.
                            Key.DirectionRight -> {
                                if (!isExpanded) {
                                    onToggleExpand()
                                    true
                                } else {
                                    false
                                }
                            }
                            Key.DirectionLeft -> {
                                if (isExpanded) {
                                    onToggleExpand()
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    },
            ) {
                // The icon and its content description follow the state: a chevron with the expand
                // label when collapsed, and an expand-more arrow with the collapse label when
                // open.
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                    contentDescription = stringResource(
                        if (isExpanded) Res.string.a11y_collapse else Res.string.a11y_expand
                    ),
                )
            }
        }
        // The details enter composition only while expanded, so their state is dropped on collapse
        // and rebuilt on the next expand.
        if (isExpanded) {
            StableExpandedDetails(stable = stable)
        }
    }
}

/**
 * Expanded section of [AdminStableCard]: renders [StableCatalogDetails] from a [StableDto]
 * built out of the [AdminStableDto]'s own fields, with a placeholder until it is ready.
 */
@Composable
private fun StableExpandedDetails(stable: AdminStableDto) {
    // Starts as null each time the details enter composition, so the placeholder shows until the
    // effect below fills it.
    var fetchedStable by remember { mutableStateOf<StableDto?>(null) }
    // Keyed on the id and on the whole DTO, so any change to the row rebuilds the details.
    LaunchedEffect(stable.id, stable) {
        // Clear first so details of a previous stable are never shown for this one.
        fetchedStable = null
        // If the conversion throws, fetchedStable is never set and the "Loading…" text remains.
        runAmsCatching(
            message = "",
            metadata = mapOf(
                "name" to "stable_expand_fetch",
                "op" to "get",
                "entity" to "AdminStableDto",
            ),
        ) {
            // No request is made: the value is built in place from the admin row by toStableDto.
            fetchedStable = stable.toStableDto()
        }
    }
    val resolvedStableDto = fetchedStable
    // Reading the delegated state into a local allows a smart cast to non-null for
    // StableCatalogDetails.
    if (resolvedStableDto != null) {
        StableCatalogDetails(stable = resolvedStableDto)
    } else {
        Text(
            "Loading…",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp, start = 12.dp, bottom = 8.dp),
        )
    }
}

/**
 * Builds a [StableDto] out of an [AdminStableDto]'s scalar fields so that
 * [StableCatalogDetails] can render it without another request. The horse count
 * becomes the horses entry of the assignment map; members, description and input
 * statuses are not part of the admin projection and stay empty.
 */
private fun AdminStableDto.toStableDto(): StableDto = StableDto(
    id = id,
    name = name,
    address = address,
    logoUrl = logoUrl,
    description = null,
    members = emptyList(),
    horseAssignmentCountByInput = buildMap {
        // Only a positive horse count adds an entry. For example, 3 horses give a map from horses
        // to 3, and 0 horses give an empty map.
        if (horseCount > 0) put(StableInput.horses, horseCount)
    },
    userColorUid = null,
    createdAt = null,
    enabledInputs = inputs,
    inputStatuses = emptyMap(),
    // Not part of the admin projection; null hides the caretaker hours line.
    caretakerTemplateHoursPerWeek = null,
    // Not part of the admin projection; null hides the equine totals section.
    equinePartnerTotals = null,
    // Monthly statistics are not part of the admin projection either.
    currentMonthReportedPoopCount = null,
    currentMonthReportingCaretakersCount = null,
)

private fun onSearchChanged(search: MutableState<String>, value: String) {
    setSearch(search, value)
}

private fun stableKey(stable: AdminStableDto): Any? {
    return stable.id
}

/**
 * Replaces only the literal %1$d placeholder. For example, a format "Total: %1$d" with 12 becomes
 * "Total: 12"; any other placeholder stays as written.
 */
private fun totalLabel(totalLabelFmt: String, count: Int): String {
    return totalLabelFmt.replace("%1\$d", count.toString())
}

private fun onLoadFailed(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    failure: Throwable,
) {
    scope.launch {
        snackbarHostState.showSnackbar(failure.message ?: errorGeneric)
    }
}

/**
 * Replaces the whole holder with the rows the pager reports, without merging them with earlier
 * rows.
 */
private fun onStablesLoaded(stables: MutableState<List<AdminStableDto>>, loadedStables: List<AdminStableDto>) {
    setStables(stables, loadedStables)
}

// In inline mode a row click opens the editor next to the list; otherwise the click is handed to onStableClick.
@Composable
private fun StablesListItem(
    inlineMode: Boolean,
    scope: CoroutineScope,
    stablesApi: StablesApi,
    errorGeneric: String,
    onStableClick: (AdminStableDto) -> Unit,
    editingAdmin: MutableState<AdminStableDto?>,
    editorLoadGeneration: MutableState<Int>,
    editingFull: MutableState<StableDto?>,
    editingLoading: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    stable: AdminStableDto,
) {
    // A row is highlighted when it is the one open in the editor. Rows are compared by id, so a
    // reloaded copy of the same stable still matches. The edit icon always opens the editor, so it
    // also enters inline mode from the plain list.
    val selected = readEditingAdmin(editingAdmin)?.id == stable.id
    AllStablesRow(
        stable = stable,
        selected = selected,
        onClick = {
            if (inlineMode) {
                // In inline mode, a click switches the editor to this stable; the generation check
                // in openEditor drops the previous stable's pending load.
                openEditor(
                    scope, editorLoadGeneration, editingAdmin, editingFull, editingLoading,
                    stablesApi, snackbarHostState, errorGeneric, stable,
                )
            } else {
                onStableClick(stable)
            }
        },
        onEdit = {
            openEditor(
                scope, editorLoadGeneration, editingAdmin, editingFull, editingLoading,
                stablesApi, snackbarHostState, errorGeneric, stable,
            )
        },
    )
}

/**
 * Durations in milliseconds for the narrow-layout transition: the slide takes 280, the fade-in 220
 * and the fade-out 150, so the old pane fades out before its slide ends.
 */
private const val ANIM_DURATION: Int = 280

private const val ANIM_DURATION_FADE: Int = 220

private const val ANIM_DURATION_FADEOUT: Int = 150

/**
 * Animates between the stables list and the editor pane.
 */
@Composable
private fun stablesContent(
    stables: MutableState<List<AdminStableDto>>,
    search: MutableState<String>,
    stablesApi: StablesApi,
    adminApi: AdminApi,
    scope: CoroutineScope,
    isEditing: Boolean,
    inlineMode: Boolean,
    emptyTitle: String,
    emptySubtitle: String,
    errorGeneric: String,
    totalLabelFmt: String,
    stablesReloadKey: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    onStableClick: (AdminStableDto) -> Unit,
    editingAdmin: MutableState<AdminStableDto?>,
    editingFull: MutableState<StableDto?>,
    editingLoading: MutableState<Boolean>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
    editorLoadGeneration: MutableState<Int>,
    debouncedSearch: MutableState<String>,
    onClose: () -> Unit,
    onSave: (UpdateStableRequest) -> Unit,
    onSetOwnerPerms: (Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit,
    onSetOwnerNotif: (Boolean) -> Unit,
    onGrantAccess: suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit,
    onDelete: () -> Unit,
    onTransfer: (newOwnerId: String) -> Unit,
    userSearch: suspend (query: String) -> List<Pair<String, String>>,
) {
    // Entering the editor slides it in from the right by its full width while the list drifts left
    // by a third; leaving plays the mirror image. Example: on a 600 px wide pane, the list moves
    // to -200 px while the editor starts at 600 px.
    AnimatedContent(
        targetState = isEditing,
        modifier = Modifier.fillMaxSize(),
        transitionSpec = {
            if (targetState) {
                (slideInHorizontally(
                    tween(ANIM_DURATION),
                ) { it } + fadeIn(tween(ANIM_DURATION_FADE))) togetherWith
                    (slideOutHorizontally(
                        tween(ANIM_DURATION),
                    ) { -it / 3 } + fadeOut(tween(ANIM_DURATION_FADEOUT)))
            } else {
                (slideInHorizontally(
                    tween(ANIM_DURATION),
                ) { -it / 3 } + fadeIn(tween(ANIM_DURATION_FADE))) togetherWith
                    (slideOutHorizontally(
                        tween(ANIM_DURATION),
                    ) { it } + fadeOut(tween(ANIM_DURATION_FADEOUT)))
            }
        },
        label = "adminStablesContent",
    ) { editing ->
        if (editing) {
            // Values are read inside the content lambda, so the editor recomposes when the full
            // record, the loading flag or the admin row changes.
            val full = editingFull.value
            val loading = editingLoading.value
            val adminDto = editingAdmin.value
            val ownerUserId = adminDto?.ownerUserId.orEmpty()
            EditorPane(
                full = full,
                loading = loading,
                ownerUserId = ownerUserId,
                stablesApi = stablesApi,
                onClose = onClose,
                onSave = onSave,
                onSetOwnerPermissions = onSetOwnerPerms,
                onSetOwnerNotifications = onSetOwnerNotif,
                ownerNotificationsBusy = editingAdmin.value?.id in ownerNotificationInProgressIds.value,
                onGrantAccess = onGrantAccess,
                onDelete = onDelete,
                onTransferOwnership = onTransfer,
                transferOwnershipUserSearch = userSearch,
            )
        } else {
            // In narrow mode the list fills the whole width and is the only pane shown until
            // editing starts.
            StablesListPane(
                stables = stables,
                search = search,
                adminApi = adminApi,
                emptyTitle = emptyTitle,
                emptySubtitle = emptySubtitle,
                totalLabelFmt = totalLabelFmt,
                scope = scope,
                errorGeneric = errorGeneric,
                stablesReloadKey = stablesReloadKey,
                snackbarHostState = snackbarHostState,
                inlineMode = inlineMode,
                stablesApi = stablesApi,
                onStableClick = onStableClick,
                editingAdmin = editingAdmin,
                editorLoadGeneration = editorLoadGeneration,
                editingFull = editingFull,
                editingLoading = editingLoading,
                debouncedSearch = debouncedSearch,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Handlers for Save / SetOwner* / Delete / Transfer.
// ---------------------------------------------------------------------------

private fun onSaveRequest(
    scope: CoroutineScope,
    editingFull: MutableState<StableDto?>,
    editingAdmin: MutableState<AdminStableDto?>,
    stablesApi: StablesApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    req: UpdateStableRequest,
) {
    // Nothing is sent unless a full record is loaded and the admin row carries an owner id. Both
    // are read now, so a later switch of the editor does not change which stable this save
    // targets.
    val target = editingFull.value ?: return
    val ownerId = editingAdmin.value?.ownerUserId ?: return
    // The save runs in saveStableAsAdmin on the screen's coroutine scope. It keeps running after
    // the editor closes but is cancelled when the screen leaves composition.
    scope.launch {
        saveStableAsAdmin(stablesApi, target, ownerId, req, snackbarHostState, errorGeneric, editingFull, stablesReloadKey)
    }
}

private fun onSetOwnerPermsRequest(
    scope: CoroutineScope,
    editingFull: MutableState<StableDto?>,
    adminApi: AdminApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    canManageRegistry: Boolean, canManageGroups: Boolean, canRunHerdChecks: Boolean,
    canManageHerdImprovement: Boolean, canApproveVariations: Boolean, canApproveTagApplications: Boolean,
) {
    // Returns early when no record is loaded. The permissions apply to the record captured here,
    // even if the editor switches stables before the coroutine runs.
    val target = editingFull.value ?: return
    scope.launch {
        setStablePermissionsAndReport(
            adminApi, target, canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
            canApproveVariations, canApproveTagApplications, snackbarHostState, errorGeneric, stablesReloadKey, editingFull,
        )
    }
}

private fun onSetOwnerNotifRequest(
    scope: CoroutineScope,
    editingFull: MutableState<StableDto?>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
    stables: MutableState<List<AdminStableDto>>,
    adminApi: AdminApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    enabled: Boolean,
) {
    // Returns early when no record is loaded or a request for this stable is already pending, so
    // rapid toggles send one request at a time.
    val target = editingFull.value ?: return
    if (target.id in ownerNotificationInProgressIds.value) return
    // The old value is kept so the coroutine can restore it if the request fails.
    val previousValue = target.ownerReceivesNotifications
    // Marking the id busy before launching closes the window in which a second toggle could pass
    // the check above.
    ownerNotificationInProgressIds.value = ownerNotificationInProgressIds.value + target.id
    // Apply the new value locally before the request completes.
    editingFull.value = target.copy(ownerReceivesNotifications = enabled)
    // The loaded list gets the same optimistic value, so the row and the editor agree before the
    // server answers.
    stables.value = stables.value.map { if (it.id == target.id) it.copy(ownerReceivesNotifications = enabled) else it }
    scope.launch {
        setOwnerNotificationsAndReport(adminApi, target, enabled, snackbarHostState, errorGeneric, stablesReloadKey, editingFull, previousValue, stables, ownerNotificationInProgressIds)
    }
}

private fun onDeleteRequest(
    scope: CoroutineScope,
    editingFull: MutableState<StableDto?>,
    editingAdmin: MutableState<AdminStableDto?>,
    stablesApi: StablesApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editorLoadGeneration: MutableState<Int>,
    stablesReloadKey: MutableState<Int>,
) {
    // Delete needs both the loaded record and the owner id; without either, the request is skipped
    // with no message.
    val target = editingFull.value ?: return
    val ownerId = editingAdmin.value?.ownerUserId ?: return
    scope.launch {
        deleteStableAsAdmin(stablesApi, target, ownerId, snackbarHostState, errorGeneric, editorLoadGeneration, editingAdmin, editingFull, stablesReloadKey)
    }
}

private fun onTransferRequest(
    scope: CoroutineScope,
    editingFull: MutableState<StableDto?>,
    editingAdmin: MutableState<AdminStableDto?>,
    adminApi: AdminApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesApi: StablesApi,
    stablesReloadKey: MutableState<Int>,
    newOwnerId: String,
) {
    val target = editingFull.value ?: return
    // This line is only a guard: transfer requires an admin row with an owner id, but that id is
    // not passed on. The new owner id comes from the caller.
    editingAdmin.value?.ownerUserId ?: return
    scope.launch {
        transferStableAndReload(adminApi, target, newOwnerId, snackbarHostState, errorGeneric, editingAdmin, stablesApi, editingFull, stablesReloadKey)
    }
}

// ---------------------------------------------------------------------------
// Coroutine bodies launched by the handlers above.
// ---------------------------------------------------------------------------

private suspend fun onSaveRequest(
    stablesApi: StablesApi,
    req: UpdateStableRequest,
    target: StableDto,
    ownerId: String,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
) {
    // On success, the loaded record takes each field the request set and keeps the old value
    // wherever the request left it null; then the owner id is written back. Example: a request
    // with name "North Yard" and all flags null only renames the stable. The reload counter then
    // rises. Errors show ApiException.displayMessage, and any other failure shows the generic
    // text.
    runCatching { stablesApi.updateAsAdmin(target.id, ownerId, req) }.fold(
        onSuccess = {
            // Keep the on-screen DTO in sync with what was sent.
            editingFull.value = target.copy(
                name = req.name ?: target.name,
                isNotificationsOn = req.isNotificationsOn ?: target.isNotificationsOn,
                isTestModeOn = req.isTestModeOn ?: target.isTestModeOn,
                ownerReceivesNotifications =
                req.ownerReceivesNotifications ?: target.ownerReceivesNotifications,
                ownerUserId = ownerId,
            )
            stablesReloadKey.value = stablesReloadKey.value + 1
        },
        onFailure = { err ->
            val errMsg = if (err is ApiException) err.displayMessage else errorGeneric
            snackbarHostState.showSnackbar(errMsg)
        },
    )
}

private suspend fun onSetOwnerPermsRequest(
    adminApi: AdminApi,
    canManageRegistry: Boolean, canManageGroups: Boolean, canRunHerdChecks: Boolean,
    canManageHerdImprovement: Boolean, canApproveVariations: Boolean, canApproveTagApplications: Boolean,
    target: StableDto,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
) {
    // Success only raises the reload counter. The loaded record is left as it was, so the editor
    // shows the new flags only if they are fetched again.
    runCatching {
        adminApi.setStableOwnerPermissions(
            stableId = target.id,
            canManageRegistry = canManageRegistry,
            canManageGroups = canManageGroups,
            canRunHerdChecks = canRunHerdChecks,
            canManageHerdImprovement = canManageHerdImprovement,
            canApproveVariations = canApproveVariations,
            canApproveTagApplications = canApproveTagApplications,
        )
    }.fold(
        onSuccess = {
            stablesReloadKey.value = stablesReloadKey.value + 1
        },
        onFailure = { err ->
            val errMsg = if (err is ApiException) err.displayMessage else errorGeneric
            snackbarHostState.showSnackbar(errMsg)
        },
    )
}

private suspend fun onSetOwnerNotifRequest(
    adminApi: AdminApi,
    target: StableDto,
    enabled: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    editingFull: MutableState<StableDto?>,
    previousValue: Boolean,
    stables: MutableState<List<AdminStableDto>>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
) {
    // On failure, the optimistic value is put back in both the editor record and the list rows.
    runCatching {
        adminApi.setStableOwnerNotifications(target.id, enabled)
    }.fold(
        onSuccess = {
            // Reload the list from the server.
            stablesReloadKey.value = stablesReloadKey.value + 1
        },
        onFailure = { err ->
            // Revert the optimistic update.
            editingFull.value = editingFull.value?.copy(ownerReceivesNotifications = previousValue)
            stables.value = stables.value.map { if (it.id == target.id) it.copy(ownerReceivesNotifications = previousValue) else it }
            val errMsg = if (err is ApiException) err.displayMessage else errorGeneric
            snackbarHostState.showSnackbar(errMsg)
        },
    )
    // The busy mark is removed after either branch. On failure this happens only once the snackbar
    // finishes, because showSnackbar suspends, so the toggle stays busy while the error shows.
    ownerNotificationInProgressIds.value = ownerNotificationInProgressIds.value - target.id
}

private suspend fun onDeleteRequest(
    stablesApi: StablesApi,
    target: StableDto,
    ownerId: String,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editorLoadGeneration: MutableState<Int>,
    editingAdmin: MutableState<AdminStableDto?>,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
) {
    // On success the generation rises, so a load still in flight is dropped. Then both editing
    // holders are cleared, which leaves inline mode and shows the list again.
    runCatching { stablesApi.deleteAsAdmin(target.id, ownerId) }.fold(
        onSuccess = {
            editorLoadGeneration.value = editorLoadGeneration.value + 1
            editingAdmin.value = null
            editingFull.value = null
            // Force a list refresh.
            stablesReloadKey.value = stablesReloadKey.value + 1
        },
        onFailure = { err ->
            val errMsg = if (err is ApiException) err.displayMessage else errorGeneric
            snackbarHostState.showSnackbar(errMsg)
        },
    )
}

private suspend fun onTransferRequest(
    adminApi: AdminApi,
    newOwnerId: String,
    target: StableDto,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editingAdmin: MutableState<AdminStableDto?>,
    stablesApi: StablesApi,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
) {
    // The admin row is updated locally only after the transfer succeeds, then the detail is
    // fetched again from the server.
    runCatching {
        // On success the admin row takes the new owner id, the full record is fetched again with
        // that id, and the reload counter rises so the list shows the new owner.
        adminApi.transferStableOwnership(target.id, newOwnerId)
    }.fold(
        onSuccess = {
            // Apply the new owner id to the admin row.
            editingAdmin.value = editingAdmin.value?.copy(ownerUserId = newOwnerId)
            // Reload the stable detail.
            editingFull.value = stablesApi.getAsAdmin(target.id, newOwnerId)
            stablesReloadKey.value = stablesReloadKey.value + 1
        },
        onFailure = { err ->
            val errMsg = if (err is ApiException) err.displayMessage else errorGeneric
            snackbarHostState.showSnackbar(errMsg)
        },
    )
}

// Lays out the stables list beside the editor when the window is wide,
// and the animated switch between the two otherwise.
@Composable
private fun BoxWithConstraintsScope.allStablesScreenContent(
    scope: CoroutineScope,
    stablesApi: StablesApi,
    errorGeneric: String,
    adminApi: AdminApi,
    inlineMode: Boolean,
    editingFull: MutableState<StableDto?>,
    editingAdmin: MutableState<AdminStableDto?>,
    snackbarHostState: SnackbarHostState,
    stablesReloadKey: MutableState<Int>,
    editorLoadGeneration: MutableState<Int>,
    editingLoading: MutableState<Boolean>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
    stables: MutableState<List<AdminStableDto>>,
    search: MutableState<String>,
    debouncedSearch: MutableState<String>,
    emptyTitle: String,
    emptySubtitle: String,
    totalLabelFmt: String,
    onStableClick: (AdminStableDto) -> Unit,
) {
    // 840 dp is the breakpoint for the side-by-side layout; a window exactly 840 dp wide counts as
    // wide.
    val wide = maxWidth >= 840.dp
    // Handlers are remembered with the values they capture directly as keys. The holders and the
    // snackbar state they also use are created once in AllStablesScreen and read when the handler
    // runs, so they need no key.
    val onSave: (UpdateStableRequest) -> Unit = remember(scope, stablesApi, errorGeneric) {
        { req ->
            onSaveRequest(
                scope = scope,
                editingFull = editingFull,
                editingAdmin = editingAdmin,
                stablesApi = stablesApi,
                snackbarHostState = snackbarHostState,
                errorGeneric = errorGeneric,
                stablesReloadKey = stablesReloadKey,
                req = req,
            )
        }
    }
    // Close raises the generation first, so any editor load still running is discarded. It then
    // clears the row, the record and the loading flag, which ends inline mode.
    val onClose: () -> Unit = remember {
        {
            writeEditorLoadGeneration(editorLoadGeneration, readEditorLoadGeneration(editorLoadGeneration) + 1)
            writeEditingAdmin(editingAdmin, null)
            writeEditingFull(editingFull, null)
            writeEditingLoading(editingLoading, false)
        }
    }
    // Turns the six positional flags into named arguments, so the order here must match the order
    // in which the editor passes them.
    val onSetOwnerPerms:
        (Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit =
        remember(scope, adminApi, errorGeneric) {
            {
                    canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
                    canApproveVariations, canApproveTagApplications,
                ->
                onSetOwnerPermsRequest(
                    scope = scope,
                    editingFull = editingFull,
                    adminApi = adminApi,
                    snackbarHostState = snackbarHostState,
                    errorGeneric = errorGeneric,
                    stablesReloadKey = stablesReloadKey,
                    canManageRegistry = canManageRegistry,
                    canManageGroups = canManageGroups,
                    canRunHerdChecks = canRunHerdChecks,
                    canManageHerdImprovement = canManageHerdImprovement,
                    canApproveVariations = canApproveVariations,
                    canApproveTagApplications = canApproveTagApplications,
                )
            }
        }
    // Notification toggle handler; the duplicate check and the optimistic update happen in
    // onSetOwnerNotifRequest.
    val onSetOwnerNotif: (Boolean) -> Unit =
        remember(scope, adminApi, errorGeneric) {
            { enabled ->
                onSetOwnerNotifRequest(
                    scope = scope,
                    editingFull = editingFull,
                    ownerNotificationInProgressIds = ownerNotificationInProgressIds,
                    stables = stables,
                    adminApi = adminApi,
                    snackbarHostState = snackbarHostState,
                    errorGeneric = errorGeneric,
                    stablesReloadKey = stablesReloadKey,
                    enabled = enabled,
                )
            }
        }
    // The grant goes out as the admin for the stable in the editor. It is built again only when
    // adminApi changes.
    val onGrantAccess: suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit =
        remember(adminApi) {
            { uid, reg, grp, chk, herd, av, at, notif ->
                grantStableAccessAsAdmin(adminApi, editingFull, stablesReloadKey, uid, reg, grp, chk, herd, av, at, notif)
            }
        }
    // Delete handler. The admin row and the full record are read when it is invoked, not when it
    // is built.
    val onDelete: () -> Unit = remember(scope, stablesApi, errorGeneric) {
        {
            onDeleteRequest(
                scope = scope,
                editingFull = editingFull,
                editingAdmin = editingAdmin,
                stablesApi = stablesApi,
                snackbarHostState = snackbarHostState,
                errorGeneric = errorGeneric,
                editorLoadGeneration = editorLoadGeneration,
                stablesReloadKey = stablesReloadKey,
            )
        }
    }
    // Transfer handler, rebuilt when the scope, either API or the generic error text changes,
    // since it uses all of them.
    val onTransfer: (String) -> Unit = remember(scope, adminApi, stablesApi, errorGeneric) {
        { newOwner ->
            onTransferRequest(
                scope = scope,
                editingFull = editingFull,
                editingAdmin = editingAdmin,
                adminApi = adminApi,
                snackbarHostState = snackbarHostState,
                errorGeneric = errorGeneric,
                stablesApi = stablesApi,
                stablesReloadKey = stablesReloadKey,
                newOwnerId = newOwner,
            )
        }
    }
    // User lookup for the ownership-transfer dialog. It calls the top-level userSearch with
    // adminApi and the query, and is rebuilt when the scope receiver or adminApi changes.
    val userSearch: suspend (String) -> List<Pair<String, String>> = remember(this, adminApi) {
        { q -> userSearch(adminApi, q) }
    }

    if (wide) {
        // The list pane width animates over 300 ms: to 380 dp while editing, and back to the full
        // width afterwards. Example: in a 1000 dp window, opening a stable shrinks the list from
        // 1000 to 380 dp, and the editor takes the width left after the divider.
        val listPaneWidth by animateDpAsState(
            targetValue = if (inlineMode) 380.dp else maxWidth,
            animationSpec = tween(300),
            label = "admin-stables-list-pane-width",
        )
        Row(modifier = Modifier.fillMaxSize()) {
            // clipToBounds keeps the list from drawing past its animated width while it shrinks or
            // grows.
            Box(
                modifier = Modifier
                    .width(listPaneWidth)
                    .fillMaxHeight()
                    .clipToBounds(),
            ) {
                StablesListPane(
                    search = search,
                    debouncedSearch = debouncedSearch,
                    adminApi = adminApi,
                    emptyTitle = emptyTitle,
                    emptySubtitle = emptySubtitle,
                    totalLabelFmt = totalLabelFmt,
                    scope = scope,
                    errorGeneric = errorGeneric,
                    stablesReloadKey = stablesReloadKey,
                    snackbarHostState = snackbarHostState,
                    stables = stables,
                    inlineMode = inlineMode,
                    stablesApi = stablesApi,
                    onStableClick = onStableClick,
                    editingAdmin = editingAdmin,
                    editorLoadGeneration = editorLoadGeneration,
                    editingFull = editingFull,
                    editingLoading = editingLoading,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The divider and the editor appear as soon as inline mode starts and vanish as soon
            // as it ends; only the list width animates.
            if (inlineMode) {
                VerticalDivider()
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    val dto = editingFull.value
                    val loading = editingLoading.value
                    val ownerId = editingAdmin.value?.ownerUserId.orEmpty()
                    // With no admin row, notifId is null, so the busy check is false.
                    val notifId = editingAdmin.value?.id
                    EditorPane(
                        full = dto,
                        loading = loading,
                        stablesApi = stablesApi,
                        ownerUserId = ownerId,
                        onClose = onClose,
                        onSave = onSave,
                        onSetOwnerPermissions = onSetOwnerPerms,
                        onSetOwnerNotifications = onSetOwnerNotif,
                        ownerNotificationsBusy = ownerNotificationInProgressIds.value.contains(notifId),
                        onGrantAccess = onGrantAccess,
                        onDelete = onDelete,
                        onTransferOwnership = onTransfer,
                        transferOwnershipUserSearch = userSearch,
                    )
                }
            }
        }
    } else {
        // Narrow layout: stablesContent animates the switch on inlineMode.
        stablesContent(
            adminApi = adminApi,
            stables = stables,
            search = search,
            debouncedSearch = debouncedSearch,
            emptyTitle = emptyTitle,
            emptySubtitle = emptySubtitle,
            totalLabelFmt = totalLabelFmt,
            scope = scope,
            stablesApi = stablesApi,
            errorGeneric = errorGeneric,
            stablesReloadKey = stablesReloadKey,
            snackbarHostState = snackbarHostState,
            inlineMode = inlineMode,
            onStableClick = onStableClick,
            editorLoadGeneration = editorLoadGeneration,
            editingFull = editingFull,
            editingLoading = editingLoading,
            editingAdmin = editingAdmin,
            ownerNotificationInProgressIds = ownerNotificationInProgressIds,
            onClose = onClose,
            onSave = onSave,
            onSetOwnerPerms = onSetOwnerPerms,
            onSetOwnerNotif = onSetOwnerNotif,
            onGrantAccess = onGrantAccess,
            onDelete = onDelete,
            onTransfer = onTransfer,
            userSearch = userSearch,
            isEditing = inlineMode,
        )
    }
}
