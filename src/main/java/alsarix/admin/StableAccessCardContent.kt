/*
 * Draws one stable's card in a user's access list and turns each switch into a local change plus a
 * server request. Flags travel as a seven-item list: the six permissions in PermissionLabels
 * order, then notifications. PermissionLabels must therefore hold six labels for the switch index
 * to line up. Every request goes through run, which adds the stable id to busyIdsState before
 * launching and removes it when the request ends. Owner flags are written into stablesState,
 * grants into grantsState, and the refresh keys are passed on to the helpers.
 */
package alsarix.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary
import alsarix.admin.ui.PermissionLabels
import alsarix.admin.ui.SwitchRow
import alsarix.admin.ui.UserPicker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The body of one stable's card in a user's access list: the stable's name, [ownerSelfLabel] when
 * the user owns it, the six permissions, notifications and the stable actions. For the owner the
 * permissions are the stable's owner flags; for anyone else the user's grant, which turning all six
 * off revokes. Notifications are always the user's grant. A change shows at once; the handler
 * reloads the server's copy when it fails. One request runs per stable at a time.
 */
@Composable
internal fun stableAccessCardContent(
    user: UserSummary,
    grant: StableAccessGrantDto?,
    scope: CoroutineScope,
    adminApi: AdminApi,
    errorGeneric: String,
    stable: AdminStableDto,
    busy: Boolean,
    isOwner: Boolean,
    receivesNotifications: Boolean,
    canReg: Boolean,
    canGroups: Boolean,
    canHerd: Boolean,
    canHerdImprovement: Boolean,
    canVar: Boolean,
    canTag: Boolean,
    ownerSelfLabel: String,
    actionErrorState: MutableState<String?>,
    busyIdsState: MutableState<Set<String>>,
    stablesState: MutableState<List<AdminStableDto>>,
    grantsState: MutableState<Map<String, StableAccessGrantDto>>,
    stablesApi: StablesApi,
    snackbarHostState: SnackbarHostState,
    accessRefreshKey: MutableState<Int>,
    stablesRefreshKey: MutableState<Int>,
) {
    // Index meaning: 0 registry, 1 groups, 2 herd checks, 3 herd improvement, 4 variations, 5 tag
    // applications, 6 notifications.
    val flags = listOf(canReg, canGroups, canHerd, canHerdImprovement, canVar, canTag, receivesNotifications)

    // Marks the stable busy and clears the shown action error before the coroutine starts, so
    // every switch on this card is disabled at once.
    fun run(action: suspend () -> Unit) {
        busyIdsState.value = busyIdsState.value + stable.id
        actionErrorState.value = null
        scope.launch {
            try {
                action()
            } finally {
                // Reads the set again when the action finishes, so busy marks other stables gained
                // in the meantime are kept; finally runs on failure and on cancellation too.
                busyIdsState.value = busyIdsState.value - stable.id
            }
        }
    }

    // Replaces only the entry with this stable's id; every other stable keeps its object.
    fun patchStable(change: (AdminStableDto) -> AdminStableDto) {
        stablesState.value = stablesState.value.map { if (it.id == stable.id) change(it) else it }
    }

    // f is the whole flag list with one switch already changed, and index says which switch
    // changed.
    fun change(f: List<Boolean>, index: Int) {
        // Only the six permissions of an owner change owner flags. An owner's notifications switch
        // (index 6) falls through to the grant path below.
        if (isOwner && index < 6) {
            patchStable {
                it.copy(
                    ownerCanManageRegistry = f[0], ownerCanManageGroups = f[1], ownerCanRunHerdChecks = f[2],
                    ownerCanManageHerdImprovement = f[3], ownerCanApproveVariations = f[4], ownerCanApproveTagApplications = f[5],
                )
            }
            // Sends the six owner flags; stablesRefreshKey lets the helper reload the stables.
            run { updateStablePermissions(adminApi, stable, f[0], f[1], f[2], f[3], f[4], f[5], snackbarHostState, errorGeneric, stablesRefreshKey) }
            return
        }
        // When all six permissions are off the grant is dropped, even if notifications are on. For
        // example, [F,F,F,F,F,F,T] removes the entry from grantsState.
        grantsState.value = if (f.take(6).none { it }) {
            grantsState.value - stable.id
        } else {
            // Otherwise a grant built from all seven flags replaces or adds this stable's entry.
            grantsState.value + (stable.id to StableAccessGrantDto(stable.id, f[0], f[1], f[2], f[3], f[4], f[5], f[6]))
        }
        // The request gets the same seven flags as the local grant, plus accessRefreshKey for
        // reloading grants.
        run {
            updateStableAccess(
                f[0], f[1], f[2], f[3], f[4], f[5], adminApi, user, stable, f[6], snackbarHostState, errorGeneric, accessRefreshKey,
            )
        }
    }

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stable.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            // The chip only labels the owner; its click does nothing.
            if (isOwner) AssistChip(onClick = {}, label = { Text(ownerSelfLabel) })
            // Revoke is offered only for a user who is not the owner and holds a grant.
            if (!isOwner && grant != null) {
                TextButton(enabled = !busy, onClick = {
                    run { revokeStableAccessAndRefresh(adminApi, user, stable, snackbarHostState, errorGeneric, accessRefreshKey) }
                }) { Text("Revoke") }
            }
        }
        (PermissionLabels + "Notifications").forEachIndexed { index, label ->
            SwitchRow(label, flags[index], enabled = !busy) { checked ->
                change(flags.toMutableList().also { it[index] = checked }, index)
            }
        }
        // The remaining controls act on the stable itself, so only its owner's card has them.
        if (isOwner) {
            // This switch is the stable's owner notification flag, separate from index 6 of flags,
            // which is the user's grant.
            SwitchRow("Owner receives notifications", stable.ownerReceivesNotifications, enabled = !busy) { checked ->
                patchStable { it.copy(ownerReceivesNotifications = checked) }
                run { updateStableNotifications(adminApi, stable, checked, snackbarHostState, errorGeneric, stablesRefreshKey) }
            }
            // Searches through searchUsers with this user passed along; picking a result starts
            // the transfer through run.
            UserPicker(
                label = "Transfer ${stable.name} to",
                search = { q -> searchUsers(adminApi, user, q) },
                onPick = { newOwnerId ->
                    run { transferStableAndRefresh(adminApi, stable, newOwnerId, snackbarHostState, errorGeneric, stablesRefreshKey) }
                },
            )
            // Deletion goes through stablesApi rather than adminApi and then uses
            // stablesRefreshKey.
            TextButton(enabled = !busy, onClick = {
                run { deleteStableAndRefresh(stablesApi, stable, user, snackbarHostState, errorGeneric, stablesRefreshKey) }
            }) { Text("Delete ${stable.name}", color = MaterialTheme.colorScheme.error) }
        }
    }
}
