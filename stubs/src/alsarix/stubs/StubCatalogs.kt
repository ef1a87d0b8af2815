// Stand-in for the AMS backend, not the real server: breeds, plan templates, the feeds catalog and users' own feeds.
package alsarix.stubs

import alsarix.admin.network.AnimalRaceDto
import alsarix.admin.network.AnimalRaceUpsertRequest
import alsarix.admin.network.CatalogFeedDto
import alsarix.admin.network.CreateOrUpdatePlanTemplateActionDto
import alsarix.admin.network.CreatePlanTemplateRequest
import alsarix.admin.network.MyFeedDto
import alsarix.admin.network.PaginatedDto
import alsarix.admin.network.PlanTemplateDto
import alsarix.admin.network.PlanTemplateScope
import alsarix.admin.network.UpdatePlanTemplateRequest

fun StubBackend.listRaces(page: Int, size: Int, search: String?): PaginatedDto<AnimalRaceDto> = synchronized(this) {
    races.values.filter { matches(search, it.name) }.sortedBy { it.name.lowercase() }.page(page, size)
}

fun StubBackend.createRace(req: AnimalRaceUpsertRequest): AnimalRaceDto = synchronized(this) {
    AnimalRaceDto(newId(), raceName(null, req.name)).also { races[it.id] = it }
}

fun StubBackend.updateRace(id: String, req: AnimalRaceUpsertRequest): AnimalRaceDto = synchronized(this) {
    if (id !in races) notFound("Breed $id not found")
    AnimalRaceDto(id, raceName(id, req.name)).also { races[id] = it }
}

/** Breed names are unique whatever their case, so the catalog holds no look-alike twins. */
private fun StubBackend.raceName(id: String?, name: String): String {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) badRequest("The breed needs a name")
    if (races.values.any { it.id != id && it.name.equals(trimmed, ignoreCase = true) }) conflict("The breed $trimmed already exists")
    return trimmed
}

fun StubBackend.listTemplates(page: Int, size: Int, search: String?, scope: String?): PaginatedDto<PlanTemplateDto> =
    synchronized(this) {
        val wanted = scope?.takeIf { it.isNotBlank() }?.let { s ->
            PlanTemplateScope.entries.firstOrNull { it.name.equals(s.trim(), ignoreCase = true) } ?: badRequest("Unknown scope $s")
        }
        templates.values
            .filter { wanted == null || it.isSystem == (wanted == PlanTemplateScope.System) }
            .filter { matches(search, it.name, it.description) }
            .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
            .page(page, size)
    }

/**
 * System templates belong to no one. The API sends no acting user, so a user template gets its
 * owner only from `ownerUserIdOverride`, which is therefore required for one.
 */
fun StubBackend.createTemplate(req: CreatePlanTemplateRequest): PlanTemplateDto = synchronized(this) {
    checkTemplate(req.name, req.actions)
    val owner = req.ownerUserIdOverride
    when {
        req.isSystem && owner != null -> badRequest("A system template has no owner")
        !req.isSystem && owner == null -> badRequest("A user template needs ownerUserIdOverride")
        owner != null -> user(owner)
    }
    PlanTemplateDto(newId(), req.name.trim(), req.description, req.isSystem, owner, req.actions)
        .also { templates[it.id] = it }
}

fun StubBackend.updateTemplate(id: String, req: UpdatePlanTemplateRequest): PlanTemplateDto = synchronized(this) {
    val old = templates[id] ?: notFound("Plan template $id not found")
    checkTemplate(req.name, req.actions)
    old.copy(name = req.name.trim(), description = req.description, actions = req.actions).also { templates[id] = it }
}

private fun checkTemplate(name: String, actions: List<CreateOrUpdatePlanTemplateActionDto>) {
    if (name.isBlank()) badRequest("The template needs a name")
    if (actions.any { it.title.isBlank() }) badRequest("Every action needs a title")
}

fun StubBackend.searchFeeds(page: Int, size: Int, q: String?): PaginatedDto<CatalogFeedDto> = synchronized(this) {
    feeds.filter { matches(q, it.name) }.sortedBy { it.name.lowercase() }.page(page, size)
}

fun StubBackend.listMyFeeds(actingUser: String?): List<MyFeedDto> = synchronized(this) {
    if (actingUser.isNullOrBlank()) throw StubError(401, "No acting user")
    myFeeds[actingUser].orEmpty().toList()
}

/** A catalog feed joins the acting user's feeds once; the copy keeps its name and points back to it. */
fun StubBackend.addMyFeed(actingUser: String?, catalogFeedId: String): MyFeedDto = synchronized(this) {
    if (actingUser.isNullOrBlank()) throw StubError(401, "No acting user")
    val feed = feeds.find { it.id == catalogFeedId } ?: notFound("Catalog feed $catalogFeedId not found")
    val mine = myFeeds.getOrPut(actingUser) { mutableListOf() }
    if (mine.any { it.sourceId == feed.id }) conflict("${feed.name} is already in your feeds")
    MyFeedDto(newId(), feed.name, feed.id).also { mine += it }
}
