/*
 * Lists the users a stable is shared with and lets the admin change a user's grant, revoke it, or
 * share the stable with someone new. The list starts from the stable's members. It is fetched
 * again from the server when the section opens, when the owner changes and whenever reloadKey is
 * bumped. A chip click patches the list in place before the grant call runs. Permissions travel as
 * seven booleans in one fixed order: flags() packs a user into that order, withFlags unpacks it,
 * and the chip labels follow the same order.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.StableAccessUserDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import kotlinx.coroutines.launch

/** A grantee's six permissions and notifications, in the order the grant calls take them. */
private fun StableAccessUserDto.flags() = listOf(
    canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
    canApproveVariations, canApproveTagApplications, receivesNotifications,
)

/**
 * Reads the list in flags() order, where index 0 is the registry permission, 5 is tag applications
 * and 6 is notifications. The list must hold at least seven values, or indexing throws
 * IndexOutOfBoundsException.
 */
private fun StableAccessUserDto.withFlags(f: List<Boolean>) =
    copy(
        canManageRegistry = f[0], canManageGroups = f[1], canRunHerdChecks = f[2], canManageHerdImprovement = f[3],
        canApproveVariations = f[4], canApproveTagApplications = f[5], receivesNotifications = f[6],
    )

/**
 * The users a stable is shared with, as the server holds them when the section opens or the owner
 * changes. A chip change is shown at once and sent as a grant; a failure reloads the list from the
 * server. A new user is granted the registry permission, the rest is set with the chips; users
 * already listed are not offered again. Revoking acts as the admin for [ownerUserId].
 */
@Composable
internal fun StableEditorAccessSection(
    stable: StableDto,
    stablesApi: StablesApi,
    ownerUserId: String,
    onGrantAccess: suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit,
    userSearch: (suspend (String) -> List<Pair<String, String>>)?,
    errorGeneric: String,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the stable id, so opening another stable drops the previous stable's list, error
    // and busy set.
    val users = remember(stable.id) { mutableStateOf(stable.members) }
    val reloadKey = remember(stable.id) { mutableStateOf(0) }
    val actionError = remember(stable.id) { mutableStateOf<String?>(null) }
    val busyIds = remember(stable.id) { mutableStateOf<Set<String>>(emptySet()) }
    // Runs again when the stable, the owner or reloadKey changes. On failure the current list
    // stays and the error shows the exception's message, or errorGeneric when the exception has
    // none.
    LaunchedEffect(stable.id, ownerUserId, reloadKey.value) {
        // The list that came with the stable may be older than the server's, so it is asked again.
        runCatching { stablesApi.getAsAdmin(stable.id, ownerUserId) }
            .onSuccess { users.value = it.members }
            .onFailure { actionError.value = it.message ?: errorGeneric }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Shared with", style = MaterialTheme.typography.titleMedium)
        actionError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        users.value.forEach { u ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(u.displayName, modifier = Modifier.weight(1f))
                // Before the revoke starts, the user's id goes into busyIds, which disables this
                // button for that user alone.
                IconButton(
                    enabled = u.userId !in busyIds.value,
                    onClick = {
                        busyIds.value = busyIds.value + u.userId
                        scope.launch {
                            // The list, the error and the busy set are passed as state holders,
                            // not as their current values.
                            revokeAccessAndRemove(ownerUserId, stablesApi, stable, u, errorGeneric, users, actionError, busyIds)
                        }
                    },
                ) { Icon(Icons.Filled.Delete, contentDescription = "Revoke ${u.displayName}") }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Read during composition, so a click builds on the values this user had when the
                // row was last drawn. For example, with only registry on, clicking "Manage groups"
                // (index 1) gives [true, true, false, false, false, false, false].
                val flags = u.flags()
                (PermissionLabels + "Notifications").forEachIndexed { index, label ->
                    FilterChip(
                        selected = flags[index],
                        onClick = {
                            val f = flags.toMutableList().also { it[index] = !it[index] }
                            users.value = users.value.map { if (it.userId == u.userId) it.withFlags(f) else it }
                            scope.launch {
                                // Sends the new values f rather than u's, because u still holds
                                // the values from before the click.
                                granteeUpdate(onGrantAccess, u, f[0], f[1], f[2], f[3], f[4], f[5], f[6], errorGeneric, actionError, reloadKey)
                            }
                        },
                        label = { Text(label) },
                    )
                }
            }
        }
        // The share picker shows only when a search is given. Users already in the list at search
        // time are filtered out of its results.
        if (userSearch != null) {
            UserPicker(
                label = "Share with",
                search = { q -> userSearch(q).filter { (id, _) -> users.value.none { it.userId == id } } },
                onPick = { uid ->
                    actionError.value = null
                    scope.launch {
                        // Arguments after the user id follow flags() order, so the single true
                        // value is the registry permission.
                        grantAccessAndReload(onGrantAccess, uid, true, false, false, false, false, false, false, errorGeneric, reloadKey, actionError)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
