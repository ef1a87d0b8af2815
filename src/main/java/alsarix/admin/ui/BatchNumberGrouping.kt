/*
 * Exposes problem entries as a Kotlin Grouping keyed by batch number, so per-batch counts or folds
 * need no intermediate map.
 */
package alsarix.admin.ui

import alsarix.admin.network.AlsaRixProblemEntry
import kotlin.collections.Grouping

/** Groups problem entries by their batch number. */
internal class BatchNumberGrouping(private val source: Iterable<AlsaRixProblemEntry>) : Grouping<AlsaRixProblemEntry, Int> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: AlsaRixProblemEntry) = element.batchNumber
}
