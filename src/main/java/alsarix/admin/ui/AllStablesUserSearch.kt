package alsarix.admin.ui

import alsarix.admin.network.AdminApi

/** Looks up active users as (id, label) pairs; a blank query lists all, a failure yields an empty list. */
suspend fun userSearch(adminApi: AdminApi, q: String): List<Pair<String, String>> = runCatching {
    // Labels read "surname name · email"; a whitespace-only query also counts as blank.
    adminApi.listUsersAllPages(q.ifBlank { null }, "Active")
        .map { it.id to "${it.surname} ${it.name} · ${it.email}" }
}.getOrDefault(emptyList())
