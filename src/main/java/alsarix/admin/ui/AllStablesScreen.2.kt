package alsarix.admin.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest

/**
 * Renders one stable as a card. Tapping the card calls onClick, and the edit icon handles its own
 * tap through onEdit. When selected is true, every text and icon colour switches to the
 * onPrimaryContainer family so it stays readable on the primaryContainer background.
 */
@Composable
private fun AllStablesRow(
    stable: AdminStableDto,
    selected: Boolean = false,
    onClick: () -> Unit,
    onEdit: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (selected) {
            CardDefaults.cardColors(
                containerColor = cs.primaryContainer,
                contentColor = cs.onPrimaryContainer,
            )
        } else {
            CardDefaults.cardColors()
        },
        // Selected rows get a thin primary-coloured outline.
        border = if (selected) BorderStroke(1.dp, cs.primary) else null,
    ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text column all leftover width, so the badges and edit
                    // button keep their natural size at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stable.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (selected) cs.onPrimaryContainer else cs.primary,
                        )
                        // A null, empty or whitespace-only address is skipped entirely rather than
                        // leaving a blank line.
                        if (!stable.address.isNullOrBlank()) {
                            Text(
                                stable.address,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (selected) cs.onPrimaryContainer.copy(alpha = 0.8f) else cs.onSurfaceVariant,
                            )
                        }
                        Text(
                            stable.ownerName ?: "Unknown owner",
                            style = MaterialTheme.typography.bodySmall,
                            color = if (selected) cs.onPrimaryContainer.copy(alpha = 0.8f) else cs.onSurfaceVariant,
                        )
                        // This badge sits under the owner name and appears only when ownerActive
                        // is false.
                        if (!stable.ownerActive) {
                            InactiveOwnerBadge()
                        }
                    }
                    // With a null cowCount, neither the badge nor its trailing spacer is drawn, so
                    // no stray gap is left.
                    stable.cowCount?.let { count ->
                        AdminStateBadge(
                            label = "$count animals",
                            color = if (selected) {
                                cs.onPrimaryContainer
                            } else {
                                cs.onSurfaceVariant.copy(alpha = 0.75f)
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                    }
                    Surface(shape = MaterialTheme.shapes.small, color = cs.surfaceVariant) {
                        // This is a compact count label; for example, memberCount 3 and
                        // pastureCount 5 show as "3m / 5p".
                        Text(
                            "${stable.memberCount}m / ${stable.pastureCount}p",
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        )
                    }
                    Spacer(Modifier.width(4.dp))
                    IconButton(onClick = onEdit) {
                        Icon(
                            Icons.Default.Edit,
                            contentDescription = "Edit stable",
                            tint = if (selected) cs.onPrimaryContainer else cs.primary,
                        )
                    }
                }
            }
}

@Composable
private fun InactiveOwnerBadge() {
    val cs = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.small,
        color = cs.errorContainer,
        contentColor = cs.onErrorContainer,
    ) { Text("inactive", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) }
}

// ── Editor pane helpers ────────────────────────────────────────────────────────

@Composable
private fun EditorPane(
    full: StableDto?,
    loading: Boolean,
    ownerUserId: String,
    stablesApi: StablesApi,
    onClose: () -> Unit,
    onSave: (UpdateStableRequest) -> Unit,
    onSetOwnerPermissions: ((Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit)? = null,
    onSetOwnerNotifications: ((Boolean) -> Unit)? = null,
    ownerNotificationsBusy: Boolean = false,
    onGrantAccess: (suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onTransferOwnership: ((String) -> Unit)? = null,
    transferOwnershipUserSearch: (suspend (String) -> List<Pair<String, String>>)? = null,
) {
    // All callbacks are handed to StableInlineEditor unchanged, and any that are left null stay
    // null there.
    when {
        // The spinner shows while loading, and also whenever full is still null. The editor is
        // only built once full is non-null, which lets the else branch pass full as a non-null
        // StableDto.
        loading || full == null -> {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AmsLoadingIndicator()
            }
        }
        else -> StableInlineEditor(
            stable                      = full,
            onClose                     = onClose,
            onSave                      = onSave,
            stablesApi                  = stablesApi,
            ownerUserId                 = ownerUserId,
            onSetOwnerPermissions       = onSetOwnerPermissions,
            onSetOwnerNotifications     = onSetOwnerNotifications,
            ownerNotificationsBusy      = ownerNotificationsBusy,
            onGrantAccess               = onGrantAccess,
            onDelete                    = onDelete,
            onTransferOwnership         = onTransferOwnership,
            transferOwnershipUserSearch = transferOwnershipUserSearch,
        )
    }
}
