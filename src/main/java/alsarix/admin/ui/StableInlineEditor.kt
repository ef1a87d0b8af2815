/*
 * Builds the admin's editor for one stable, plus the switch row it uses throughout. The name,
 * notifications and test mode are local drafts that leave only through onSave. Owner permissions
 * go out on each toggle through onSetOwnerPermissions. Owner notifications are not held locally
 * and show the stable's value. Sharing, transfer and deletion are drawn only when their callbacks
 * are given, and deletion asks for confirmation first.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest
import org.jetbrains.compose.resources.stringResource

/** The six owner permissions, in the order every permission call takes them. */
internal val PermissionLabels = listOf(
    "Manage registry",
    "Manage groups",
    "Run herd checks",
    "Manage herd improvement",
    "Approve variations",
    "Approve tag applications",
)

/**
 * The admin's editor of one stable: its settings, its owner's permissions and notifications, the
 * users it is shared with, deletion and transfer. A null callback hides its part. Each field
 * starts again from [stable] when another stable or another value of its own arrives, so after a
 * save it shows the server's, and an unsaved edit survives a change to the owner's notifications.
 */
@Composable
fun StableInlineEditor(
    stable: StableDto,
    onClose: () -> Unit,
    onSave: (UpdateStableRequest) -> Unit,
    stablesApi: StablesApi,
    ownerUserId: String,
    onSetOwnerPermissions: ((Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit)?,
    onSetOwnerNotifications: ((Boolean) -> Unit)?,
    ownerNotificationsBusy: Boolean,
    onGrantAccess: (suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit)?,
    onDelete: (() -> Unit)?,
    onTransferOwnership: ((String) -> Unit)?,
    transferOwnershipUserSearch: (suspend (String) -> List<Pair<String, String>>)?,
) {
    val errorGeneric = stringResource(Res.string.common_error_generic)
    // Suppose the draft is "Oak" and the stable's name changes from "Oak Farm" to "Oak Barn"; the
    // key changes, so the field becomes "Oak Barn".
    var name by remember(stable.id, stable.name) { mutableStateOf(stable.name) }
    var notificationsOn by remember(stable.id, stable.isNotificationsOn) { mutableStateOf(stable.isNotificationsOn) }
    var testModeOn by remember(stable.id, stable.isTestModeOn) { mutableStateOf(stable.isTestModeOn) }
    // Rebuilt on every composition in PermissionLabels order. As a remember key it is compared by
    // content, so only a real change in the server's values resets ownerPermissions.
    val serverPermissions = listOf(
        stable.ownerCanManageRegistry, stable.ownerCanManageGroups, stable.ownerCanRunHerdChecks,
        stable.ownerCanManageHerdImprovement, stable.ownerCanApproveVariations,
        stable.ownerCanApproveTagApplications,
    )
    // The switches show each change at once; a failed call shows the error.
    var ownerPermissions by remember(stable.id, serverPermissions) { mutableStateOf(serverPermissions) }
    // Keyed on the id alone, so an open dialog survives other updates to the same stable.
    var confirmDelete by remember(stable.id) { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title shows the stable's saved name, not the draft typed in the field.
            Text(stable.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close editor") }
        }
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        SwitchRow("Notifications", notificationsOn) { notificationsOn = it }
        SwitchRow("Test mode", testModeOn) { testModeOn = it }
        // Sends the name trimmed, and passes the stable's current owner-notifications value back
        // unchanged. A blank draft disables the button.
        Button(
            onClick = {
                onSave(
                    UpdateStableRequest(
                        name = name.trim(),
                        isNotificationsOn = notificationsOn,
                        isTestModeOn = testModeOn,
                        ownerReceivesNotifications = stable.ownerReceivesNotifications,
                    ),
                )
            },
            enabled = name.isNotBlank(),
        ) { Text("Save") }

        // The heading shows when either of the two owner controls is shown.
        if (onSetOwnerNotifications != null || onSetOwnerPermissions != null) {
            HorizontalDivider()
            Text("Owner", style = MaterialTheme.typography.titleMedium)
        }
        if (onSetOwnerNotifications != null) {
            // The switch shows the stable's value, not a local copy. It is disabled while the
            // caller reports ownerNotificationsBusy.
            SwitchRow("Owner receives notifications", stable.ownerReceivesNotifications, enabled = !ownerNotificationsBusy) {
                onSetOwnerNotifications(it)
            }
        }
        if (onSetOwnerPermissions != null) {
            PermissionLabels.forEachIndexed { index, label ->
                SwitchRow(label, ownerPermissions[index]) { checked ->
                    val next = ownerPermissions.toMutableList().also { it[index] = checked }
                    // Example: turning on index 2 with all others off sends (false, false, true,
                    // false, false, false).
                    ownerPermissions = next
                    onSetOwnerPermissions(next[0], next[1], next[2], next[3], next[4], next[5])
                }
            }
        }

        if (onGrantAccess != null) {
            HorizontalDivider()
            // The transfer search also feeds the share picker, so without a search the section has
            // no way to add a user.
            StableEditorAccessSection(stable, stablesApi, ownerUserId, onGrantAccess, transferOwnershipUserSearch, errorGeneric)
        }

        if (onTransferOwnership != null && transferOwnershipUserSearch != null) {
            HorizontalDivider()
            // The picked user's id goes straight to onTransferOwnership, with no confirmation
            // step.
            UserPicker(label = "Transfer ownership to", search = transferOwnershipUserSearch, onPick = onTransferOwnership)
        }
        if (onDelete != null) {
            HorizontalDivider()
            // This only raises the flag; the dialog below performs the deletion.
            TextButton(onClick = { confirmDelete = true }) {
                Text("Delete stable", color = MaterialTheme.colorScheme.error)
            }
        }
        Spacer(Modifier.padding(8.dp))
    }

    // The null check is repeated because confirmDelete can still be true after a recomposition
    // that passes no onDelete.
    if (confirmDelete && onDelete != null) {
        // Every way out clears the flag. Confirm clears it before calling onDelete, so the dialog
        // does not reappear.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Delete ${stable.name}?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    onDelete()
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
        )
    }
}

/** A label with a switch at the end of the row; the whole row toggles it. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // The row's toggleable carries both the click and the Switch role. The Switch therefore takes
    // no callback, and label and switch act as one accessible control.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        // A null onCheckedChange leaves the Switch for display only, while enabled still greys it
        // out together with the row.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
