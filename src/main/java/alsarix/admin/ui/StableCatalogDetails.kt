/*
 * Turns a stable's record into text lines, one per known fact, and shows them as a column of small
 * text. Each map adds one "key: value" line per entry, in the map's own order. Optional numbers
 * and dates add a line only when they are present.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.StableDto

/** The facts a stable's catalog entry shows; a line whose value is null or empty is left out. */
@Composable
fun StableCatalogDetails(stable: StableDto) {
    val lines = buildList {
        // A blank value is dropped the same as null, so an address of only spaces adds no line.
        stable.address?.takeIf { it.isNotBlank() }?.let { add(it) }
        stable.description?.takeIf { it.isNotBlank() }?.let { add(it) }
        // Counts and statuses below use the same "input: value" shape, so one input can show up on
        // two lines, e.g. "A: 3" here and "A: ok" later.
        stable.horseAssignmentCountByInput.forEach { (input, count) -> add("$input: $count") }
        if (stable.enabledInputs.isNotEmpty()) add("Inputs: " + stable.enabledInputs.joinToString(", "))
        stable.inputStatuses.forEach { (input, status) -> add("$input: $status") }
        if (stable.members.isNotEmpty()) add("Members: " + stable.members.joinToString(", ") { it.displayName })
        stable.caretakerTemplateHoursPerWeek?.let { add("Caretaker hours per week: $it") }
        // A null map and an empty map both add nothing.
        stable.equinePartnerTotals?.forEach { (partner, total) -> add("$partner: $total") }
        stable.currentMonthReportedPoopCount?.let { add("Reports this month: $it") }
        stable.currentMonthReportingCaretakersCount?.let { add("Reporting caretakers this month: $it") }
        // The date is printed as its toString gives it, with no formatting here.
        stable.createdAt?.let { add("Created: $it") }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        lines.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}
