/*
 * Revokes a user's stable access, through the admin call when actAsOwnerId is set, then drops that
 * user from the local list. Failures set actionError instead, and the id leaves busyIds either
 * way.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.StableAccessUserDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi

internal suspend fun revokeAccessAndRemove(
    actAsOwnerId: String?,
    stablesApi: StablesApi,
    stable: StableDto,
    target: StableAccessUserDto,
    errorGeneric: String,
    users: MutableState<List<StableAccessUserDto>>,
    actionError: MutableState<String?>,
    busyIds: MutableState<Set<String>>,
) {
    try {
        if (actAsOwnerId != null) {
            stablesApi.revokeAccessAsAdmin(stable.id, actAsOwnerId, target.userId)
        } else {
            stablesApi.revokeAccess(stable.id, target.userId)
        }
        // Only runs if the revoke call returned; filterNot drops every entry with that id.
        users.value = users.value.filterNot { it.userId == target.userId }
    } catch (e: Exception) {
        actionError.value = e.message ?: errorGeneric
    } finally {
        // The target is no longer busy, whatever the outcome
        busyIds.value = busyIds.value - target.userId
    }
}
