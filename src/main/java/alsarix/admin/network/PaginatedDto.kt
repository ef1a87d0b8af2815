package alsarix.admin.network

import kotlinx.serialization.Serializable

/** One page of a list; [pageIndex] is 1-based and [totalCount] counts every match on the server. */
@Serializable
data class PaginatedDto<T>(
    val items: List<T>,
    val pageIndex: Int,
    val pageSize: Int,
    val totalCount: Int,
)
