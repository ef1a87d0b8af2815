// Stand-in for the AMS backend, not the real server: its whole state, and the users.
package alsarix.stubs

import alsarix.admin.network.AnimalRaceDto
import alsarix.admin.network.CreateUserRequest
import alsarix.admin.network.MyFeedDto
import alsarix.admin.network.PaginatedDto
import alsarix.admin.network.PlanTemplateDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.UpdateUserRequest
import alsarix.admin.network.UserSummary
import java.util.UUID

/**
 * The stand-in's data, in memory. Every call, reading or writing, holds the lock of this object,
 * so the server's threads and a test's own calls see one consistent state. The other groups of
 * calls (stables, catalogs, herd) are extensions in their own files, locking the same way.
 */
class StubBackend(seed: StubSeed = StubSeed()) {
    internal val users = LinkedHashMap<String, UserSummary>()
    internal val stables = LinkedHashMap<String, StableRecord>()

    /** Keyed by (user id, stable id): a user holds at most one grant per stable. */
    internal val grants = LinkedHashMap<Pair<String, String>, StableAccessGrantDto>()
    internal val races = LinkedHashMap<String, AnimalRaceDto>()
    internal val templates = LinkedHashMap<String, PlanTemplateDto>()
    internal val feeds = seed.catalogFeeds

    /** User id → the feeds that user added from the catalog, in the order added. */
    internal val myFeeds = LinkedHashMap<String, MutableList<MyFeedDto>>()
    internal val herdChecks = LinkedHashMap<String, HerdCheckRecord>()
    internal val removedAnimals = seed.removedAnimals.toMutableMap()
    internal val tagReplacements = seed.tagReplacements.toMutableMap()
    internal val variations = LinkedHashMap<String, DeathVariation>()
    internal val horses = seed.horses

    init {
        seed.users.forEach { users[it.id] = it }
        seed.stables.forEach { stables[it.id] = it }
        seed.grants.forEach { (userId, list) -> list.forEach { grants[userId to it.stableId] = it } }
        seed.animalRaces.forEach { races[it.id] = it }
        seed.planTemplates.forEach { templates[it.id] = it }
        seed.herdChecks.forEach { herdChecks[it.check.id] = it }
        seed.deathVariations.forEach { variations[it.id] = it }
    }

    internal fun newId(): String = UUID.randomUUID().toString()

    internal fun user(id: String): UserSummary = users[id] ?: notFound("User $id not found")

    internal fun stable(id: String): StableRecord = stables[id] ?: notFound("Stable $id not found")

    /** How the app names a person everywhere: "surname name". */
    internal fun displayName(userId: String): String = users[userId]?.let { "${it.surname} ${it.name}" } ?: userId

    fun listUsers(page: Int, size: Int, search: String?, status: String?): PaginatedDto<UserSummary> = synchronized(this) {
        val wanted = status?.takeIf { it.isNotBlank() }?.trim()
        if (wanted != null && STATUSES.none { it.equals(wanted, ignoreCase = true) }) badRequest("Unknown status $wanted")
        users.values
            .filter { wanted == null || it.status.equals(wanted, ignoreCase = true) }
            .filter { matches(search, it.name, it.surname, it.email) }
            .sortedWith(compareBy({ it.surname.lowercase() }, { it.name.lowercase() }, { it.id }))
            .page(page, size)
    }

    fun createUser(req: CreateUserRequest): UserSummary = synchronized(this) {
        val email = req.email.trim()
        if (email.isBlank() || req.name.isBlank() || req.surname.isBlank()) badRequest("Email, name and surname are required")
        if ('@' !in email) badRequest("$email is not an email address")
        checkMaxStables(req.max_stables)
        if (users.values.any { it.email.equals(email, ignoreCase = true) }) conflict("A user with email $email already exists")
        UserSummary(newId(), email, req.name.trim(), req.surname.trim(), maxStables = req.max_stables)
            .also { users[it.id] = it }
    }

    fun updateUser(id: String, req: UpdateUserRequest): UserSummary = synchronized(this) {
        val old = user(id)
        if (req.name?.isBlank() == true || req.surname?.isBlank() == true) badRequest("Name and surname cannot be blank")
        checkMaxStables(req.max_stables)
        old.copy(
            name = req.name?.trim() ?: old.name,
            surname = req.surname?.trim() ?: old.surname,
            maxStables = req.max_stables ?: old.maxStables,
            seasonDateStartH = req.season_date_start_h ?: old.seasonDateStartH,
            seasonDateStartM = req.season_date_start_m ?: old.seasonDateStartM,
            seasonDateEndH = req.season_date_end_h ?: old.seasonDateEndH,
            seasonDateEndM = req.season_date_end_m ?: old.seasonDateEndM,
            enabled = req.enabled ?: old.enabled,
        ).also { users[id] = it }
    }

    /** A user who still owns stables must first hand them over; their grants and own templates go with them. */
    fun deleteUser(id: String): Unit = synchronized(this) {
        user(id)
        val owned = stables.values.count { it.ownerUserId == id }
        if (owned > 0) conflict("${displayName(id)} still owns $owned stable(s); transfer or delete them first")
        grants.keys.removeAll { it.first == id }
        templates.values.removeAll { it.ownerUserId == id }
        users.remove(id)
    }

    fun setActive(id: String, active: Boolean): Unit = synchronized(this) {
        users[id] = user(id).copy(status = if (active) ACTIVE else INACTIVE)
    }

    private fun checkMaxStables(max: Int?) {
        if (max != null && max < 0) badRequest("max_stables cannot be negative")
    }

    internal companion object {
        const val ACTIVE = "Active"
        const val INACTIVE = "Inactive"
        val STATUSES = listOf(ACTIVE, INACTIVE)
    }
}
