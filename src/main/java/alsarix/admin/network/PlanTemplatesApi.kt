/*
 * Lists plan templates page by page and creates or updates them through ApiClient.
 */
package alsarix.admin.network

/** Plan templates; a null [PlanTemplateScope] lists both scopes. */
class PlanTemplatesApi(private val client: ApiClient) {
    /**
     * scope is sent by its enum name, System or User, and like search is omitted when null.
     */
    suspend fun list(page: Int, size: Int, search: String?, scope: PlanTemplateScope? = null): PaginatedDto<PlanTemplateDto> =
        client.get(client.path("/api/plan-templates", "page" to page, "size" to size, "search" to search, "scope" to scope))

    suspend fun create(req: CreatePlanTemplateRequest): PlanTemplateDto =
        client.call("POST", "/api/plan-templates", req)

    suspend fun update(id: String, req: UpdatePlanTemplateRequest): PlanTemplateDto =
        client.call("PUT", "/api/plan-templates/$id", req)
}
