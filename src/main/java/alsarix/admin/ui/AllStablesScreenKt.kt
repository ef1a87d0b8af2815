package alsarix.admin.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest
import kotlinx.coroutines.CoroutineScope

// Lays out the stables list beside the editor when the window is wide,
// and the animated switch between the two otherwise.
@Composable
private fun BoxWithConstraintsScope.allStablesScreenContent(
    scope: CoroutineScope,
    stablesApi: StablesApi,
    errorGeneric: String?,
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
    // At 840.dp or more the list and the editor share one row. Below that, only one of them is
    // shown at a time. The threshold is inclusive.
    val wide = maxWidth >= 840.dp
    val totalWidth = maxWidth
    // The editing values are read through their state holders when the lambda runs. So only the
    // plain values are remember keys; changes to the editing state don't rebuild the callback.
    val onSave: (UpdateStableRequest) -> Unit = remember(scope, stablesApi, errorGeneric) {
        { req ->
            allStablesScreenSave(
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
    // Only state holders are captured here, so this lambda is created once and never rebuilt.
    val onClose: () -> Unit = remember {
        {
            // The load generation is advanced before the editing state is cleared, for example
            // from 4 to 5. Work tagged with the earlier generation no longer matches the current
            // one.
            val currentGeneration = allStablesScreenEditorLoadGeneration(editorLoadGeneration)
            allStablesScreenSetEditorLoadGeneration(editorLoadGeneration, currentGeneration + 1)
            allStablesScreenSetEditingAdmin(editingAdmin, null)
            allStablesScreenSetEditingFull(editingFull, null)
            allStablesScreenSetEditingLoading(editingLoading, false)
            Unit
        }
    }
    val onSetOwnerPerms:
        (Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit =
        remember(scope, adminApi, errorGeneric) {
            { canBook, edit, viewBooked, sync, pricing, canMute ->
                allStablesScreenSetOwnerPerms(
                    scope = scope,
                    editingFull = editingFull,
                    adminApi = adminApi,
                    snackbarHostState = snackbarHostState,
                    errorGeneric = errorGeneric,
                    stablesReloadKey = stablesReloadKey,
                    ownerCanTurnOnHorseBooking = canBook,
                    ownerCanEditHorse = edit,
                    ownerCanViewBookedByDetails = viewBooked,
                    ownerCanViewAndManageSync = sync,
                    ownerCanSeePricing = pricing,
                    ownerCanMuteHorseBookingNotifications = canMute,
                )
            }
        }
    val onSetOwnerNotif: (Boolean) -> Unit =
        remember(scope, adminApi, errorGeneric) {
            { enabled ->
                allStablesScreenSetOwnerNotif(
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
    // The result of allStablesScreenGrantAccess is kept as it is, not wrapped in a new lambda. It
    // is built again only when adminApi changes.
    val onGrantAccess =
        remember(adminApi) {
            allStablesScreenGrantAccess(adminApi, editingFull, stablesReloadKey)
        }
    val onDelete: () -> Unit = remember(scope, stablesApi, errorGeneric) {
        {
            allStablesScreenDelete(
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
    val onTransfer: (String) -> Unit = remember(scope, adminApi, stablesApi, errorGeneric) {
        { newOwner ->
            allStablesScreenTransfer(
                scope = scope,
                editingFull = editingFull,
                editingAdmin = editingAdmin,
                adminApi = adminApi,
                snackbarHostState = snackbarHostState,
                errorGeneric = errorGeneric,
                stablesApi = stablesApi,
                stablesReloadKey = stablesReloadKey,
                newOwner = newOwner,
            )
        }
    }
    // The scope receiver is a key alongside adminApi. A new BoxWithConstraintsScope instance
    // therefore produces a new search function.
    val userSearch = remember(this, adminApi) {
        allStablesScreenUserSearch(this, adminApi)
    }

    if (wide) {
        // With the editor open, the list pane animates down to 380.dp over 300 ms. With it closed,
        // the pane grows back to the full measured width. For example, at 1000.dp total width the
        // editor gets about 620.dp, less the divider.
        val listPaneWidth by animateDpAsState(
            targetValue = if (inlineMode) 380.dp else totalWidth,
            animationSpec = tween(300),
            label = "admin-stables-list-pane-width",
        )
        Row(modifier = Modifier.fillMaxSize()) {
            // Clipping keeps list content from drawing outside the pane while its width is
            // animating.
            Box(
                modifier = Modifier
                    .width(listPaneWidth)
                    .fillMaxHeight()
                    .clipToBounds(),
            ) {
                allStablesScreenStablesListPane(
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
            // The editor only exists while inlineMode is true. Closing it removes the pane right
            // away, while the list width is still animating back to full.
            if (inlineMode) {
                VerticalDivider()
                // Weight gives the editor whatever width the list pane and divider leave over.
                Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    val dto = editingFull.value
                    val loading = editingLoading.value
                    val ownerId = editingAdmin.value?.ownerUserId
                    // With nothing selected, notifId is null. The contains check below then yields
                    // false, because the set only holds non-null ids.
                    val notifId = editingAdmin.value?.id
                    EditorPane(
                        stable = dto,
                        isLoading = loading,
                        stablesApi = stablesApi,
                        ownerUserId = ownerId,
                        onClose = onClose,
                        onSave = onSave,
                        onSetOwnerPerms = onSetOwnerPerms,
                        onSetOwnerNotif = onSetOwnerNotif,
                        isInfoUpdating = ownerNotificationInProgressIds.value.contains(notifId),
                        onGrantAccess = onGrantAccess,
                        onDelete = onDelete,
                        onTransfer = onTransfer,
                        onSearchUsers = userSearch,
                    )
                }
            }
        }
    } else {
        // Narrow layout: animated switch on inlineMode.
        AnimatedContent(
            targetState = inlineMode,
            transitionSpec = { allStablesScreenTransition(this) },
            label = "admin-stables-narrow-transition",
        ) { isOpen ->
            allStablesScreenNarrowContent(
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
                isOpen = isOpen,
            )
        }
    }
}
