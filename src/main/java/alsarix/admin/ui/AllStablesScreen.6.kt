package alsarix.admin.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.ApiException
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All durations are in milliseconds and are used with tween.
 */
private const val ANIM_DURATION: Int = 280

private const val ANIM_DURATION_FADE: Int = 220

/**
 * The fade-out is shorter than the fade-in and the slide, so the outgoing pane has faded out by
 * 150 ms, while the incoming one is still appearing until 220–280 ms.
 */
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
    onGrantAccess: (
        context: androidx.compose.ui.platform.PlatformContext,
        targetUser: alsarix.admin.network.AdminUserDto,
        stable: StableDto,
        canRead: Boolean,
        canWrite: Boolean,
        canCreate: Boolean,
        canDelete: Boolean,
        canInvite: Boolean,
        canJoin: Boolean,
    ) -> Unit,
    onDelete: () -> Unit,
    onTransfer: (newOwnerId: String) -> Unit,
    userSearch: (query: String, onResult: (List<alsarix.admin.network.AdminUserDto>) -> Unit) -> Unit,
) {
    // Opening the editor slides it in from the full right width while the list drifts a third of
    // its width left. For example, at 900 px wide the list moves 300 px. Closing mirrors this.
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
            // These state reads happen inside the content lambda, so the editor recomposes when
            // the loaded detail, the loading flag or the admin row changes.
            val full = editingFull.value
            val loading = editingLoading.value
            val adminDto = editingAdmin.value
            val ownerUserId = adminDto?.ownerUserId
            // ownerNotificationsBusy is false when no admin row is being edited, because a null id
            // is never in the set.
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
            StablesListPane(
                stables = stables,
                search = search,
                api = adminApi,
                emptyTitle = emptyTitle,
                emptySubtitle = emptySubtitle,
                totalLabelFmt = totalLabelFmt,
                scope = scope,
                errorText = errorGeneric,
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
    // Save needs both the loaded detail and the admin row's owner id; if either is null, nothing
    // is sent and no error is shown.
    val target = editingFull.value ?: return
    val ownerId = editingAdmin.value?.ownerUserId ?: return
    scope.launch {
        onSaveRequest(stablesApi, req, target, ownerId, snackbarHostState, errorGeneric, editingFull, stablesReloadKey)
    }
}

/**
 * Returns without launching while the editor detail is not loaded.
 */
private fun onSetOwnerPermsRequest(
    scope: CoroutineScope,
    editingFull: MutableState<StableDto?>,
    adminApi: AdminApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    r: Boolean, g: Boolean, c: Boolean, h: Boolean, av: Boolean, at: Boolean,
) {
    val target = editingFull.value ?: return
    scope.launch {
        onSetOwnerPermsRequest(adminApi, r, g, c, h, av, at, target, snackbarHostState, errorGeneric, stablesReloadKey)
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
    v: Boolean,
) {
    val target = editingFull.value ?: return
    // This ignores a second toggle for the same stable while one is in flight, so two requests
    // can't race and the revert can't restore a stale value.
    if (target.id in ownerNotificationInProgressIds.value) return
    // This is captured before the optimistic copy below, so a failed call restores the value the
    // editor showed before the tap.
    val previousValue = target.ownerReceivesNotifications
    // The id is marked busy before the coroutine starts, so a repeated tap in the same frame is
    // already rejected by the check above.
    ownerNotificationInProgressIds.value = ownerNotificationInProgressIds.value + target.id
    // Apply the new value locally before the request completes.
    editingFull.value = target.copy(ownerReceivesNotifications = v)
    // The list row is patched too, so it matches the editor without waiting for the reload.
    stables.value = stables.value.map { if (it.id == target.id) it.copy(ownerReceivesNotifications = v) else it }
    scope.launch {
        onSetOwnerNotifRequest(adminApi, target, v, snackbarHostState, errorGeneric, stablesReloadKey, editingFull, previousValue, stables, ownerNotificationInProgressIds)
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
    val target = editingFull.value ?: return
    val ownerId = editingAdmin.value?.ownerUserId ?: return
    scope.launch {
        onDeleteRequest(stablesApi, target, ownerId, snackbarHostState, errorGeneric, editorLoadGeneration, editingAdmin, editingFull, stablesReloadKey)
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
    // The owner id is only checked for presence. The transfer itself sends just newOwnerId.
    editingAdmin.value?.ownerUserId ?: return
    scope.launch {
        onTransferRequest(adminApi, newOwnerId, target, snackbarHostState, errorGeneric, editingAdmin, stablesApi, editingFull, stablesReloadKey)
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
    // Null fields in req mean "unchanged": a request with only name = "Barn B" keeps the other
    // flags from target. ownerUserId always comes from the admin row, never from req.
    runCatching { stablesApi.update(target.id, req) }.fold(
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

/**
 * Nothing is applied optimistically here. The screen only changes through the reload after
 * success.
 */
private suspend fun onSetOwnerPermsRequest(
    adminApi: AdminApi,
    r: Boolean, g: Boolean, c: Boolean, h: Boolean, av: Boolean, at: Boolean,
    target: StableDto,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
) {
    runCatching {
        // The short flags map in order r, g, c, h, av, at to canRead, canWrite, canCreate,
        // canDelete, canInvite, canJoinStables.
        adminApi.setOwnerPermissions(
            stableId = target.id,
            canRead = r,
            canWrite = g,
            canCreate = c,
            canDelete = h,
            canInvite = av,
            canJoinStables = at,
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

/**
 * Always runs to the busy-set removal at the end, whether the call succeeds or fails.
 */
private suspend fun onSetOwnerNotifRequest(
    adminApi: AdminApi,
    target: StableDto,
    v: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    editingFull: MutableState<StableDto?>,
    previousValue: Boolean,
    stables: MutableState<List<AdminStableDto>>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
) {
    // On failure, only ownerReceivesNotifications is reset, and on the editor's current value
    // rather than on target, so other edits made meanwhile are kept.
    runCatching {
        adminApi.setOwnerReceivesNotifications(target.id, v)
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
    // The stable id leaves the in-progress set only after the fold, so the toggle stays busy until
    // the call ends and any error snackbar has been dismissed or timed out, because showSnackbar
    // suspends until then.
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
    // On success, the load counter is incremented before both editor states are cleared, and only
    // then is the list reload triggered.
    runCatching { stablesApi.delete(target.id, ownerId) }.fold(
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
    // The admin row is updated locally only after setOwner succeeds, then the detail is fetched
    // again from the server.
    runCatching {
        adminApi.setOwner(target.id, newOwnerId)
    }.fold(
        onSuccess = {
            // Apply the new owner id to the admin row.
            editingAdmin.value = editingAdmin.value?.copy(ownerUserId = newOwnerId)
            // Reload the stable detail.
            val resp = stablesApi.get(target.id)
            editingFull.value = resp.stable
            stablesReloadKey.value = stablesReloadKey.value + 1
        },
        onFailure = { err ->
            val errMsg = if (err is ApiException) err.displayMessage else errorGeneric
            snackbarHostState.showSnackbar(errMsg)
        },
    )
}
