// Stand-in for the AMS backend, not the real server: it only plays the backend's part for the admin app.
package alsarix.stubs

import alsarix.admin.network.PaginatedDto

/** A refused request; the server answers `{"error": message}` with [status], as ApiClient expects. */
class StubError(val status: Int, message: String) : Exception(message)

internal fun badRequest(message: String): Nothing = throw StubError(400, message)

internal fun notFound(message: String): Nothing = throw StubError(404, message)

internal fun conflict(message: String): Nothing = throw StubError(409, message)

/** One 1-based page of this list; totalCount counts every item, so the app knows when to stop paging. */
internal fun <T> List<T>.page(page: Int, size: Int): PaginatedDto<T> {
    if (page < 1 || size < 1) badRequest("page and size must be at least 1")
    return PaginatedDto(drop((page - 1) * size).take(size), page, size, this.size)
}

/** A blank or absent search matches everything; otherwise any field containing it, case-insensitively. */
internal fun matches(search: String?, vararg fields: String?): Boolean =
    search.isNullOrBlank() || fields.any { it?.contains(search.trim(), ignoreCase = true) == true }
