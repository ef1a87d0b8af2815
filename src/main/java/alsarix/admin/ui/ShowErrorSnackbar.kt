/*
 * Shows a failure's message in the snackbar, or the generic text when the message is null.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showErrorSnackbar(
    snackbar: SnackbarHostState,
    failure: Throwable,
    errorGeneric: String,
) {
    snackbar.showSnackbar(failure.message ?: errorGeneric)
}
