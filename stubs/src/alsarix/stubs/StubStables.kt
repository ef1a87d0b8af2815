// Stand-in for the AMS backend, not the real server: stables, their owners and access grants.
package alsarix.stubs

import alsarix.admin.network.AdminHorseDto
import alsarix.admin.network.AdminOwnerDto
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.CreateStableRequest
import alsarix.admin.network.OwnerPermissionsBody
import alsarix.admin.network.PaginatedDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.StableAccessUserDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StableInput
import alsarix.admin.network.UpdateStableRequest
import java.time.Instant

fun StubBackend.createStable(userId: String, req: CreateStableRequest): StableDto = synchronized(this) {
    val owner = user(userId)
    if (req.name.isBlank()) badRequest("The stable needs a name")
    val owned = stables.values.count { it.ownerUserId == userId }
    owner.maxStables?.let { if (owned >= it) conflict("${displayName(userId)} already owns $owned of at most $it stables") }
    val record = StableRecord(
        id = newId(),
        name = req.name.trim(),
        ownerUserId = userId,
        address = req.address,
        createdAt = Instant.now().toString(),
        operations = req.operations,
    )
    stables[record.id] = record
    stableDto(record)
}

fun StubBackend.listStables(search: String?, page: Int, size: Int): PaginatedDto<AdminStableDto> = synchronized(this) {
    stables.values
        .filter { matches(search, it.name, it.address, displayName(it.ownerUserId)) }
        .sortedWith(compareBy({ it.name.lowercase() }, { it.id }))
        .map { adminStableDto(it) }
        .page(page, size)
}

/** Active users, who may own a stable, by display name. */
fun StubBackend.listOwners(): List<AdminOwnerDto> = synchronized(this) {
    users.values.filter { it.status == "Active" }.map { AdminOwnerDto(it.id, displayName(it.id)) }.sortedBy { it.name.lowercase() }
}

/** The horses of the stables that still exist. */
fun StubBackend.listHorses(): List<AdminHorseDto> = synchronized(this) { horses.filter { it.stableId in stables } }

fun StubBackend.getStable(id: String, ownerId: String?): StableDto = synchronized(this) {
    stableDto(ownedBy(id, ownerId))
}

fun StubBackend.updateStable(id: String, ownerId: String?, req: UpdateStableRequest): StableDto = synchronized(this) {
    applyUpdate(ownedBy(id, ownerId), req)
}

/** The stable's grants, herd data and variations go with it. */
fun StubBackend.deleteStable(id: String, ownerId: String?): Unit = synchronized(this) {
    ownedBy(id, ownerId)
    stables.remove(id)
    grants.keys.removeAll { it.second == id }
    herdChecks.values.removeAll { it.check.stableId == id }
    variations.values.removeAll { it.stableId == id }
    removedAnimals.remove(id)
    tagReplacements.remove(id)
}

fun StubBackend.listStablesAsActing(actingUser: String?): List<StableDto> = synchronized(this) {
    if (actingUser.isNullOrBlank()) throw StubError(401, "No acting user")
    stables.values.filter { it.ownerUserId == actingUser }.sortedBy { it.name.lowercase() }.map { stableDto(it) }
}

fun StubBackend.updateStableAsActing(id: String, actingUser: String?, req: UpdateStableRequest): StableDto =
    synchronized(this) { applyUpdate(actedOnBy(id, actingUser), req) }

internal fun StubBackend.setOwnerPermissions(id: String, p: OwnerPermissionsBody): Unit = synchronized(this) {
    stables[id] = stable(id).copy(
        ownerCanManageRegistry = p.canManageRegistry,
        ownerCanManageGroups = p.canManageGroups,
        ownerCanRunHerdChecks = p.canRunHerdChecks,
        ownerCanManageHerdImprovement = p.canManageHerdImprovement,
        ownerCanApproveVariations = p.canApproveVariations,
        ownerCanApproveTagApplications = p.canApproveTagApplications,
    )
}

fun StubBackend.setOwnerNotifications(id: String, value: Boolean): Unit = synchronized(this) {
    stables[id] = stable(id).copy(ownerReceivesNotifications = value)
}

/** The new owner needs no grant on a stable they own, so a grant they held is dropped. */
fun StubBackend.transferStable(id: String, newOwnerId: String): Unit = synchronized(this) {
    val record = stable(id)
    val newOwner = user(newOwnerId)
    if (newOwnerId == record.ownerUserId) conflict("${displayName(newOwnerId)} already owns ${record.name}")
    if (newOwner.status != StubBackend.ACTIVE) conflict("${displayName(newOwnerId)} is not active")
    grants.remove(newOwnerId to id)
    stables[id] = record.copy(ownerUserId = newOwnerId)
}

/** The grants a user holds, one per stable. */
fun StubBackend.userGrants(userId: String): List<StableAccessGrantDto> = synchronized(this) {
    user(userId)
    grants.filterKeys { it.first == userId }.values.toList()
}

/** Gives or changes a grant, as the admin. */
fun StubBackend.grantAccess(userId: String, stableId: String, grant: StableAccessGrantDto): Unit = synchronized(this) {
    putGrant(userId, stable(stableId), grant)
}

fun StubBackend.revokeAccess(userId: String, stableId: String): Unit = synchronized(this) {
    user(userId)
    stable(stableId)
    removeGrant(userId, stableId)
}

/** Gives or changes a grant, as the stable's owner. */
fun StubBackend.updateAccessAsActing(stableId: String, userId: String, actingUser: String?, grant: StableAccessGrantDto): Unit =
    synchronized(this) { putGrant(userId, actedOnBy(stableId, actingUser), grant) }

fun StubBackend.revokeAccessAsActing(stableId: String, userId: String, actingUser: String?): Unit = synchronized(this) {
    actedOnBy(stableId, actingUser)
    removeGrant(userId, stableId)
}

fun StubBackend.revokeAccessAsOwner(stableId: String, ownerId: String?, userId: String): Unit = synchronized(this) {
    ownedBy(stableId, ownerId)
    removeGrant(userId, stableId)
}

/** The admin's calls on behalf of an owner name that owner; a wrong one is refused, not ignored. */
private fun StubBackend.ownedBy(id: String, ownerId: String?): StableRecord {
    if (ownerId.isNullOrBlank()) badRequest("ownerId is required")
    val record = stable(id)
    if (record.ownerUserId != ownerId) conflict("${displayName(ownerId)} does not own ${record.name}")
    return record
}

/** The acting-user calls: 401 without an acting user, 403 unless that user owns the stable. */
private fun StubBackend.actedOnBy(id: String, actingUser: String?): StableRecord {
    if (actingUser.isNullOrBlank()) throw StubError(401, "No acting user")
    val record = stable(id)
    if (record.ownerUserId != actingUser) throw StubError(403, "Only the owner of ${record.name} may do this")
    return record
}

private fun StubBackend.applyUpdate(record: StableRecord, req: UpdateStableRequest): StableDto {
    if (req.name?.isBlank() == true) badRequest("The stable needs a name")
    val updated = record.copy(
        name = req.name?.trim() ?: record.name,
        isNotificationsOn = req.isNotificationsOn ?: record.isNotificationsOn,
        isTestModeOn = req.isTestModeOn ?: record.isTestModeOn,
        ownerReceivesNotifications = req.ownerReceivesNotifications ?: record.ownerReceivesNotifications,
        operations = req.operations ?: record.operations,
    )
    stables[record.id] = updated
    return stableDto(updated)
}

/** The path names the stable; a body naming another one is a mistake of the caller. */
private fun StubBackend.putGrant(userId: String, record: StableRecord, grant: StableAccessGrantDto) {
    user(userId)
    if (grant.stableId != record.id) badRequest("The body names stable ${grant.stableId}, the path ${record.id}")
    // The owner may hold a grant too: the users screen reads the owner's notifications from it.
    grants[userId to record.id] = grant
}

private fun StubBackend.removeGrant(userId: String, stableId: String) {
    grants.remove(userId to stableId) ?: notFound("User $userId has no access to stable $stableId")
}

private fun StubBackend.stableDto(s: StableRecord) = StableDto(
    id = s.id,
    name = s.name,
    address = s.address,
    logoUrl = s.logoUrl,
    description = s.description,
    members = grants.filterKeys { it.second == s.id }
        .map { (key, g) ->
            StableAccessUserDto(
                key.first, displayName(key.first), g.canManageRegistry, g.canManageGroups, g.canRunHerdChecks,
                g.canManageHerdImprovement, g.canApproveVariations, g.canApproveTagApplications, g.receivesNotifications,
            )
        }
        .sortedBy { it.displayName.lowercase() },
    // Horses are the only input there is; the seed's count stands for its assignments.
    horseAssignmentCountByInput = s.inputs.associateWith { s.horseCount },
    createdAt = s.createdAt,
    enabledInputs = s.inputs,
    ownerUserId = s.ownerUserId,
    isNotificationsOn = s.isNotificationsOn,
    isTestModeOn = s.isTestModeOn,
    ownerReceivesNotifications = s.ownerReceivesNotifications,
    ownerCanManageRegistry = s.ownerCanManageRegistry,
    ownerCanManageGroups = s.ownerCanManageGroups,
    ownerCanRunHerdChecks = s.ownerCanRunHerdChecks,
    ownerCanManageHerdImprovement = s.ownerCanManageHerdImprovement,
    ownerCanApproveVariations = s.ownerCanApproveVariations,
    ownerCanApproveTagApplications = s.ownerCanApproveTagApplications,
)

private fun StubBackend.adminStableDto(s: StableRecord) = AdminStableDto(
    id = s.id,
    name = s.name,
    address = s.address,
    logoUrl = s.logoUrl,
    ownerUserId = s.ownerUserId,
    ownerName = displayName(s.ownerUserId),
    isOwnerActive = users[s.ownerUserId]?.status == StubBackend.ACTIVE,
    ownerReceivesNotifications = s.ownerReceivesNotifications,
    ownerCanManageRegistry = s.ownerCanManageRegistry,
    ownerCanManageGroups = s.ownerCanManageGroups,
    ownerCanRunHerdChecks = s.ownerCanRunHerdChecks,
    ownerCanManageHerdImprovement = s.ownerCanManageHerdImprovement,
    ownerCanApproveVariations = s.ownerCanApproveVariations,
    ownerCanApproveTagApplications = s.ownerCanApproveTagApplications,
    cowCount = s.cowCount,
    horseCount = s.horseCount,
    memberCount = grants.keys.count { it.second == s.id },
    pastureCount = s.pastureCount,
    inputs = s.inputs,
    operations = s.operations,
)
