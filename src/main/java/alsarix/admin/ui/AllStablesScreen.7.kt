package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.all_stables_empty
import amsadmin.composeapp.generated.resources.all_stables_filter_ph
import amsadmin.composeapp.generated.resources.all_stables_owner_label
import amsadmin.composeapp.generated.resources.btn_dismiss
import amsadmin.composeapp.generated.resources.btn_refresh
import amsadmin.composeapp.generated.resources.nav_stables
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminHorseDto
import alsarix.admin.network.AdminOwnerDto
import alsarix.admin.network.AdminStableDto
import org.jetbrains.compose.resources.stringResource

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
    onCreateStable: (name: String, ownerId: Long, ops: List<String>) -> Unit,
    onUpdateStable: (id: Long, name: String, ops: List<String>) -> Unit,
    error: String?,
    onRefresh: () -> Unit,
    allHorses: List<AdminHorseDto> = emptyList(),
    onClearError: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Null means the form is in create mode. This holds the object as it was when picked, so a
    // refresh that replaces stables does not update it. Only the row highlight follows, because
    // rows are matched by id.
    var selectedStable by remember { mutableStateOf<AdminStableDto?>(null) }
    var filterText by remember { mutableStateOf("") }

    // Recomputed only when the list or the filter text changes. The query is trimmed and
    // lowercased, and a blank query keeps every stable. Otherwise a stable stays if its name or
    // owner name contains the query, so "  oak " keeps both "Oakwood" and a stable owned by
    // "Boake".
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
            TextButton(onClick = onRefresh) { Text(stringResource(Res.string.btn_refresh)) }
        }

        // Error banner
        if (error != null) {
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

        // The left panel keeps a fixed 280 dp width, and the right panel takes the remaining space
        // and scrolls on its own.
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

                // The same message covers an empty stable list and a filter that matches nothing.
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
                        // Stable ids serve as item keys. They must be unique within the list,
                        // because Compose rejects duplicate keys. Keys also keep each row tied to
                        // its stable as filtering adds or removes rows.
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
                // Both submit paths clear the selection before handing off, so after a save the
                // form returns to create mode. The filter text is kept.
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

/** One stable in the list: icon, name, owner, operations, inactive-owner badge and edit button. */
@Composable
private fun AllStablesRow(
    stable: AdminStableDto,
    selected: Boolean,
    onClick: () -> Unit = {},
    onEdit: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) cs.primaryContainer else cs.surface,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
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
            Column(modifier = Modifier.weight(1f)) {
                Text(stable.name, style = MaterialTheme.typography.titleMedium)
                // When the row is selected, its secondary text uses onPrimaryContainer at 75 %
                // alpha so it stays readable on the primaryContainer background.
                Text(
                    stringResource(Res.string.all_stables_owner_label, stable.ownerName),
                    color = if (selected) cs.onPrimaryContainer.copy(alpha = 0.75f) else cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The operations line is left out entirely when the list is empty, so no blank
                // line appears.
                if (stable.operations.isNotEmpty()) {
                    Text(
                        stable.operations.joinToString(", "),
                        color = if (selected) cs.onPrimaryContainer.copy(alpha = 0.75f) else cs.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The badge and its leading gap appear only when the owner is inactive, so rows for
            // active owners keep the edit button flush after the text.
            if (!stable.isOwnerActive) {
                Spacer(Modifier.width(8.dp))
                InactiveOwnerBadge()
            }
            IconButton(onClick = onEdit) {
                Icon(Icons.Filled.Edit, contentDescription = null)
            }
        }
    }
}
