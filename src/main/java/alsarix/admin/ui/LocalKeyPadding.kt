package alsarix.admin.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The spacings that cards and lists share. */
data class KeyPadding(
    val screenPadding: Dp,
    val itemSpacing: Dp,
    val cardSpacing: Dp,
)

val LocalKeyPadding = staticCompositionLocalOf { KeyPadding(screenPadding = 16.dp, itemSpacing = 4.dp, cardSpacing = 8.dp) }
