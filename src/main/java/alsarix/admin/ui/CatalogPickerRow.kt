/*
 * Draws one catalog feed as a list item whose trailing icon shows its state, and reports taps to
 * the caller.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.clickable
import androidx.compose.ui.unit.dp
import alsarix.admin.network.CatalogFeedDto

/** One catalog feed in the picker: a check once added, a spinner while it is being added. */
@Composable
fun CatalogPickerRow(
    feed: CatalogFeedDto,
    alreadyAdded: Boolean,
    isAdding: Boolean,
    onPick: () -> Unit,
) {
    // Only rows already added are disabled. A row that is being added can still be tapped, and
    // onPick decides what a repeated tap does.
    ListItem(
        headlineContent = { Text(feed.name) },
        trailingContent = {
            when {
                // Adding is checked before added, so the spinner shows until the add completes,
                // even if the feed is already marked as added.
                isAdding -> CircularProgressIndicator(Modifier.size(20.dp))
                alreadyAdded -> Icon(Icons.Filled.Check, contentDescription = "Added")
                else -> Icon(Icons.Filled.Add, contentDescription = "Add")
            }
        },
        modifier = Modifier.clickable(enabled = !alreadyAdded, onClick = onPick),
    )
}
