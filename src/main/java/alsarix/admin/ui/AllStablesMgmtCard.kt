/*
 * Lays out the create and edit form for a stable and hands the typed values to callbacks; it makes
 * no network calls itself. The form fields are remembered with stable as their key, so picking
 * another stable resets them. In create mode the owner is chosen from chips, and Create stays
 * disabled until both a name and an owner are set. In edit mode the owner is shown but cannot be
 * changed. Names are trimmed, and operations are split and cleaned, before a callback gets them.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminHorseDto
import alsarix.admin.network.AdminOwnerDto
import alsarix.admin.network.AdminStableDto

/**
 * The stables management form: creates a stable (name, owner, operations) when [stable] is null,
 * else edits the name and operations of [stable] and lists its horses. Operations are typed
 * comma-separated.
 */
@Composable
fun AllStablesMgmtCard(
    stable: AdminStableDto?,
    owners: List<AdminOwnerDto>,
    horses: List<AdminHorseDto>,
    onCreate: (name: String, ownerId: String, ops: List<String>) -> Unit,
    onUpdate: (id: String, name: String, ops: List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // The form starts again whenever another stable (or create mode) is picked.
    var name by remember(stable) { mutableStateOf(stable?.name.orEmpty()) }
    // The owner starts unset in both modes. Only create mode shows chips to set it, and onUpdate
    // does not take it.
    var ownerId by remember(stable) { mutableStateOf<String?>(null) }
    var opsText by remember(stable) { mutableStateOf(stable?.operations.orEmpty().joinToString(", ")) }
    // This is recomputed on each composition from the text, and empty pieces are dropped. So "a, ,
    // b," gives [a, b], and blank text gives an empty list.
    val ops = opsText.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(if (stable == null) "New stable" else "Edit ${stable.name}", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text("Name") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        if (stable == null) {
            Text("Owner", style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                owners.forEach { owner ->
                    FilterChip(selected = owner.id == ownerId, onClick = { ownerId = owner.id }, label = { Text(owner.name) })
                }
            }
        } else {
            Text("Owner: ${stable.ownerName}", style = MaterialTheme.typography.bodyMedium)
        }
        OutlinedTextField(
            value = opsText,
            onValueChange = { opsText = it },
            label = { Text("Operations (comma-separated)") },
            modifier = Modifier.fillMaxWidth(),
        )
        if (stable != null) {
            // Only the horses whose stableId is this stable's id are shown.
            val stableHorses = horses.filter { it.stableId == stable.id }
            // ifEmpty applies to the joined names, so a stable without horses reads "Horses:
            // none".
            Text("Horses: " + stableHorses.joinToString(", ") { it.name }.ifEmpty { "none" }, style = MaterialTheme.typography.bodySmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The owner is copied to a local so that the enabled check and the click read the same
            // value. The !! holds because Create is disabled while the owner is null.
            val owner = ownerId
            if (stable == null) {
                Button(onClick = { onCreate(name.trim(), owner!!, ops) }, enabled = name.isNotBlank() && owner != null) { Text("Create") }
            } else {
                // Save is enabled by a non-blank name alone. The name is trimmed before onUpdate,
                // so leading and trailing spaces are not sent.
                Button(onClick = { onUpdate(stable.id, name.trim(), ops) }, enabled = name.isNotBlank()) { Text("Save") }
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        }
    }
}
