/*
 * Shows a failure's message in the snackbar, or the generic error text when that message is null.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState

internal class ListPaneSnackbarError(
    private val snackbarHostState: SnackbarHostState,
    private val failure: Throwable,
    private val errorGeneric: String
) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar(failure.message ?: errorGeneric)
    }
}
