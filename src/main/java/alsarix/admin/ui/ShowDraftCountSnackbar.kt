/*
 * Tells the user, in a snackbar, how many tag order drafts were created.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDraftCountSnackbar(
    snackbar: SnackbarHostState,
    newDrafts: Map<String, TagOrderDraft>
) {
    snackbar.showSnackbar(
        "Δημιουργήθηκαν ${newDrafts.size} παραγγελίες"
    )
}
