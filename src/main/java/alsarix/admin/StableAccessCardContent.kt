package alsarix.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.UserSummary
import alsarix.admin.ui.PermissionLabels
import alsarix.admin.ui.SwitchRow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The body of one stable's card in a user's access list: the stable's name, [ownerSelfLabel] when
 * the user owns it, the six permission switches and notifications. For the owner the permissions
 * are the stable's owner flags; for anyone else the user's grant, which turning all six off
 * revokes. Notifications are always the user's grant. One request runs per stable at a time;
 * a failure shows in [actionErrorState].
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
    rec: Boolean,
    canReg: Boolean,
    canGroups: Boolean,
    canHerd: Boolean,
    canHi: Boolean,
    canVar: Boolean,
    canTag: Boolean,
    ownerSelfLabel: String,
    actionErrorState: MutableState<String?>,
    busyIdsState: MutableState<Set<String>>,
    stablesState: MutableState<List<AdminStableDto>>,
    grantsState: MutableState<Map<String, StableAccessGrantDto>>,
) {
    val flags = listOf(canReg, canGroups, canHerd, canHi, canVar, canTag, rec)

    fun send(next: List<Boolean>, notificationsChanged: Boolean) {
        busyIdsState.value = busyIdsState.value + stable.id
        actionErrorState.value = null
        scope.launch {
            try {
                if (isOwner && !notificationsChanged) {
                    adminApi.setStableOwnerPermissions(stable.id, next[0], next[1], next[2], next[3], next[4], next[5])
                    stablesState.value = stablesState.value.map {
                        if (it.id != stable.id) it else it.copy(
                            ownerCanManageRegistry = next[0], ownerCanManageGroups = next[1], ownerCanRunHerdChecks = next[2],
                            ownerCanManageHerdImprovement = next[3], ownerCanApproveVariations = next[4],
                            ownerCanApproveTagApplications = next[5],
                        )
                    }
                } else if (!isOwner && next.take(6).none { it }) {
                    adminApi.revokeStableAccess(user.id, stable.id)
                    grantsState.value = grantsState.value - stable.id
                } else {
                    adminApi.grantStableAccess(user.id, stable.id, next[0], next[1], next[2], next[3], next[4], next[5], next[6])
                    grantsState.value = grantsState.value +
                        (stable.id to StableAccessGrantDto(stable.id, next[0], next[1], next[2], next[3], next[4], next[5], next[6]))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                actionErrorState.value = e.message ?: errorGeneric
            } finally {
                busyIdsState.value = busyIdsState.value - stable.id
            }
        }
    }

    Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stable.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
            if (isOwner) AssistChip(onClick = {}, label = { Text(ownerSelfLabel) })
        }
        (PermissionLabels + "Notifications").forEachIndexed { index, label ->
            SwitchRow(label, flags[index], enabled = !busy) { checked ->
                send(flags.toMutableList().also { it[index] = checked }, notificationsChanged = index == 6)
            }
        }
    }
}
