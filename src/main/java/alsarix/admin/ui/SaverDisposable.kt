package alsarix.admin.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose calls dispose when the effect leaves composition or its keys change.
 */
internal class SaverDisposable(
    private val saver: DebouncedSnapshotSaver<AlsaRixSnapshotPayload>,
) : DisposableEffectResult {
    override fun dispose() {
        // Progress that the debounce has not written yet is saved before the screen goes.
        if (saver.hasPendingChanges) {
            saver.flushNow()
        }
    }
}
