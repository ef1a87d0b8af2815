/*
 * Re-fetches one check from the API and forwards the fresh copy.
 */
package alsarix.admin.ui

import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.HerdChecksApi

internal suspend fun fetchAndPublishCheck(
    api: HerdChecksApi,
    stableId: String,
    check: AlsaRixDto,
    onCheckUpdated: (AlsaRixDto) -> Unit
) {
    // Any thrown failure is dropped without calling the callback.
    runCatching { api.get(stableId, check.id) }
        .onSuccess(onCheckUpdated)
}
