/*
 * Refetches one check from the API and passes the fresh copy to the callback, silently dropping
 * any failure.
 */
package alsarix.admin.ui

import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.HerdChecksApi

private suspend fun checkReloadLaunch17(
    api: HerdChecksApi,
    stableId: String,
    check: AlsaRixDto,
    onCheckUpdated: (AlsaRixDto) -> Unit,
) {
    runCatching { api.get(stableId, check.id) }.onSuccess(onCheckUpdated)
}
