/*
 * Fetches users for a query, sending a blank query as null, drops the user passed as current, and
 * maps each user to an id and display-label pair; any failure returns an empty list.
 */
package alsarix.admin

import alsarix.admin.network.AdminApi
import alsarix.admin.network.UserSummary

internal suspend fun searchUsers(
    adminApi: AdminApi,
    current: UserSummary,
    q: String,
): List<Pair<String, String>> = runCatching {
    adminApi.listUsersAllPages(
        q.ifBlank { null },
        "Active",
    )
        .filter { it.id != current.id }
        .map { it.id to "${it.surname} ${it.name} · ${it.email}" }
}.getOrElse { emptyList() }
