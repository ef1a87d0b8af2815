/*
 * Draws a filled circle of the given size, in the theme's primary container colours, with an
 * initial or an icon centred in it.
 */
package alsarix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * A round badge with the first letter of [name], or [placeholderIcon] when the name is blank.
 * This desktop build fetches no remote images, so [imageUrl] is not loaded.
 */
@Composable
fun AmsAvatar(
    name: String,
    imageUrl: String?,
    placeholderIcon: ImageVector,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    Box(
        modifier = modifier.size(size).background(cs.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Leading spaces are trimmed, so "  anna" shows A. A name that is empty or all spaces
        // gives null, and the icon is shown instead.
        val initial = name.trim().firstOrNull()?.uppercaseChar()
        if (initial != null) {
            Text(initial.toString(), color = cs.onPrimaryContainer, style = MaterialTheme.typography.titleMedium)
        } else {
            // With a null contentDescription, accessibility services skip the placeholder icon.
            Icon(placeholderIcon, contentDescription = null, tint = cs.onPrimaryContainer)
        }
    }
}
