/*
 * Wraps Material3's indeterminate circular indicator, passing only the modifier, so size and
 * placement come from the caller.
 */
package alsarix.admin.ui

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The app's one spinner, so every loading state looks the same. */
@Composable
fun AmsLoadingIndicator(modifier: Modifier = Modifier) {
    CircularProgressIndicator(modifier)
}
