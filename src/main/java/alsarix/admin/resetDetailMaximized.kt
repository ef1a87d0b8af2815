package alsarix.admin

internal fun resetDetailMaximized(
    wide: Boolean,
    selectedUserId: androidx.compose.runtime.MutableState<String?>,
    detailMaximized: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Maximized detail is kept only while a user is selected on a wide layout.
    if (selectedUserId.value == null || !wide) {
        detailMaximized.value = false
    }
}
