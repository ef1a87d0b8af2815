/*
 * Shows a failure's message in a snackbar, or errorGeneric when the message is null.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState

internal suspend fun showStablesListError(
    snackbarHostState: SnackbarHostState,
    failure: Throwable,
    errorGeneric: String
) {
    snackbarHostState.showSnackbar(failure.message ?: errorGeneric)
}
