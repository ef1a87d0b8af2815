package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import java.util.concurrent.CancellationException

/**
 * Sets the owner notification flag of [target]. Bumps the reload key on success; on failure restores
 * [previousValue] in `editingFull` and in the stables list and shows a snackbar. Always clears
 * [target] from [ownerNotificationInProgressIds].
 */
suspend fun setOwnerNotificationsAndReport(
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
    try {
        adminApi.setStableOwnerNotifications(target.id, enabled)
        reloadStables(stablesReloadKey)
    } catch (e: Throwable) {
        // Coroutine cancellation must propagate rather than revert the flag or show an error
        // snackbar.
        if (e is CancellationException) throw e
        // Only the entry matching target.id is reverted; other stables and a different open stable
        // keep their current values.
        editingFull.value =
            editingFull.value?.let { if (it.id == target.id) it.copy(ownerReceivesNotifications = previousValue) else it }
        stables.value =
            stables.value.map { if (it.id == target.id) it.copy(ownerReceivesNotifications = previousValue) else it }
        // showSnackbar suspends until the snackbar is dismissed, so the id stays in progress until
        // then.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    } finally {
        // Runs on success, failure and cancellation, so the toggle is never left stuck in
        // progress.
        ownerNotificationInProgressIds.value = ownerNotificationInProgressIds.value - target.id
    }
}
