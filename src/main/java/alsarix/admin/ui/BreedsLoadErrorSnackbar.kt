/*
 * Shows a load failure's message, or the fallback text, in a snackbar.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showLoadError(snackbar: SnackbarHostState, failure: Throwable, loadError: String) {
    snackbar.showSnackbar(failure.message ?: loadError)
}
