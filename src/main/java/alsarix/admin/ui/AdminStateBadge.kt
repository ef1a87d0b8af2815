/*
 * Draws a short status label as outlined text on a clear background.
 */
package alsarix.admin.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A small outlined label; [color] tints both the outline and the text. */
@Composable
fun AdminStateBadge(label: String, color: Color) {
    // contentColor passes color down to the Text, so one parameter tints both the outline and the
    // label. The transparent fill lets whatever lies under the badge show through.
    Surface(
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, color),
        contentColor = color,
        color = Color.Transparent,
    ) {
        Text(label, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
