/*
 * A search field that waits for typing to pause, with a clickable list of results. Each keystroke
 * changes query, which cancels the running LaunchedEffect and starts a new one. Only a query left
 * unchanged for the whole delay reaches search. Picking a result clears the query, which empties
 * the results once the delay passes.
 */
package alsarix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

/**
 * Finds a user by [search] as the admin types (after a 300 ms pause) and hands the picked user's
 * id to [onPick]. Results show only while the query is not blank.
 */
@Composable
fun UserPicker(
    label: String,
    search: suspend (String) -> List<Pair<String, String>>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    LaunchedEffect(query) {
        delay(300)
        // The blank check looks at the raw query, but search gets it trimmed; "  ann " searches
        // "ann".
        results = if (query.isBlank()) emptyList() else search(query.trim())
    }
    Column(modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            label = { Text(label) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        results.forEach { (id, userLabel) ->
            ListItem(
                headlineContent = { Text(userLabel) },
                modifier = Modifier.clickable {
                    // Results stay on screen until the new effect's delay ends.
                    query = ""
                    onPick(id)
                },
            )
        }
    }
}
