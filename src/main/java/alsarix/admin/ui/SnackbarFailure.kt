package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState

/** Shows a failure's message as a snackbar, falling back to [errorGeneric] when it has none. */
suspend fun SnackbarHostState.showFailureSnackbar(
    failure: Throwable,
    errorGeneric: String,
) {
    // Suspends until the snackbar is dismissed, so the caller resumes only afterwards.
    showSnackbar(failure.message ?: errorGeneric)
}
