/*
 * Adapts tag replacements into a Kotlin Grouping keyed by animal id, so per-animal counts or folds
 * run straight over the source.
 */
package alsarix.admin.ui

import alsarix.admin.network.AvailableTagReplacementDto
import kotlin.collections.Grouping

/** Groups tag replacements by their animal id. */
internal class AnimalIdGrouping(private val source: Iterable<AvailableTagReplacementDto>) : Grouping<AvailableTagReplacementDto, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: AvailableTagReplacementDto) = element.animalId
}
