/*
 * Wraps Material3's clickable Card so that every list row has the same look and a single click
 * handler. The content is laid out in a column.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The card that list rows sit on; the whole card is the click target. */
@Composable
fun AmsCard(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(onClick = onClick, modifier = modifier, content = content)
}
