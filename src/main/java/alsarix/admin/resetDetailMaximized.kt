/*
 * Turns off the maximized detail view when no user is selected or the layout is not wide, and
 * otherwise leaves the flag unchanged.
 */
package alsarix.admin

import androidx.compose.runtime.MutableState

internal fun resetDetailMaximized(
    wide: Boolean,
    selectedUserId: MutableState<String?>,
    detailMaximized: MutableState<Boolean>,
) {
    if (selectedUserId.value == null || !wide) {
        detailMaximized.value = false
    }
}
