/*
 * Loads the latest copy of a check and hands it to onCheckUpdated.
 */
package alsarix.admin.ui

import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.HerdChecksApi

internal suspend fun refreshPublishedCheck(
    api: HerdChecksApi,
    stableId: String,
    check: AlsaRixDto,
    onCheckUpdated: (AlsaRixDto) -> Unit
) {
    // If the request throws, nothing is reported and the callback is skipped.
    runCatching { api.get(stableId, check.id) }
        .onSuccess(onCheckUpdated)
}
