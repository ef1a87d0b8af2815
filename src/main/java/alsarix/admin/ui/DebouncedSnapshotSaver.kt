/*
 * Holds at most one unsaved snapshot and one timer job. schedule replaces both, and flushNow hands
 * the snapshot to save in a coroutine of its own.
 */
package alsarix.admin.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Saves the latest of a burst of snapshots once [delayMillis] pass without a newer one, so fast
 * scanning writes once rather than on every scan. [scope] must outlive the screen, so that a
 * flush on leaving still completes.
 */
class DebouncedSnapshotSaver<T>(
    private val scope: CoroutineScope,
    private val delayMillis: Long,
    private val save: suspend (T) -> Unit,
) {
    private var pending: T? = null
    private var job: Job? = null

    /**
     * This is true from schedule until flushNow takes the snapshot, not until the save ends.
     */
    val hasPendingChanges: Boolean get() = pending != null

    fun schedule(snapshot: T) {
        pending = snapshot
        // Cancelling the old timer restarts the wait. With a 500 ms delay and a scan every 100 ms,
        // nothing is saved until the scans stop.
        job?.cancel()
        job = scope.launch {
            delay(delayMillis)
            flushNow()
        }
    }

    /** Saves the pending snapshot at once, if there is one. */
    fun flushNow() {
        val snapshot = pending ?: return
        pending = null
        // When the timer calls this, it cancels the very job that is running it. That is why the
        // save is launched as a new coroutine rather than run inline.
        job?.cancel()
        job = null
        scope.launch { save(snapshot) }
    }
}
