// Stand-in for the AMS backend, not the real server: every path that the admin app's API classes call.
package alsarix.stubs

import alsarix.admin.network.AddMyFeedRequest
import alsarix.admin.network.FlagBody
import alsarix.admin.network.OwnerPermissionsBody
import alsarix.admin.network.TransferBody

internal fun stubRoutes(b: StubBackend): List<Route> = listOf(
    // AdminApi: users, their stables and grants.
    Route("GET", "api/admin/users") {
        ok(b.listUsers(it.int("page", 1), it.int("size", 20), it.query["search"], it.query["status"]))
    },
    Route("POST", "api/admin/users") { ok(b.createUser(it.body()), 201) },
    Route("PUT", "api/admin/users/*") { ok(b.updateUser(it.params[0], it.body())) },
    Route("DELETE", "api/admin/users/*") { b.deleteUser(it.params[0]); noContent },
    Route("POST", "api/admin/users/*/activate") { b.setActive(it.params[0], true); noContent },
    Route("POST", "api/admin/users/*/deactivate") { b.setActive(it.params[0], false); noContent },
    Route("POST", "api/admin/users/*/stables") { ok(b.createStable(it.params[0], it.body()), 201) },
    Route("GET", "api/admin/users/*/stables/access") { ok(b.userGrants(it.params[0])) },
    Route("PUT", "api/admin/users/*/stables/*/access") { b.grantAccess(it.params[0], it.params[1], it.body()); noContent },
    Route("DELETE", "api/admin/users/*/stables/*/access") { b.revokeAccess(it.params[0], it.params[1]); noContent },
    // AdminApi and StablesApi: stables as the admin, naming the owner where StablesApi does.
    Route("GET", "api/admin/owners") { ok(b.listOwners()) },
    Route("GET", "api/admin/horses") { ok(b.listHorses()) },
    Route("GET", "api/admin/stables") { ok(b.listStables(it.query["search"], it.int("page", 1), it.int("size", 20))) },
    Route("GET", "api/admin/stables/*") { ok(b.getStable(it.params[0], it.query["ownerId"])) },
    Route("PUT", "api/admin/stables/*") { ok(b.updateStable(it.params[0], it.query["ownerId"], it.body())) },
    Route("DELETE", "api/admin/stables/*") { b.deleteStable(it.params[0], it.query["ownerId"]); noContent },
    Route("PUT", "api/admin/stables/*/owner-permissions") { b.setOwnerPermissions(it.params[0], it.body<OwnerPermissionsBody>()); noContent },
    Route("PUT", "api/admin/stables/*/owner-notifications") {
        b.setOwnerNotifications(it.params[0], it.body<FlagBody>().value)
        noContent
    },
    Route("POST", "api/admin/stables/*/transfer") { b.transferStable(it.params[0], it.body<TransferBody>().newOwnerId); noContent },
    Route("DELETE", "api/admin/stables/*/access/*") {
        b.revokeAccessAsOwner(it.params[0], it.query["ownerId"], it.params[1])
        noContent
    },
    // StablesApi: as the acting user.
    Route("GET", "api/stables") { ok(b.listStablesAsActing(it.actingUser)) },
    Route("PUT", "api/stables/*") { ok(b.updateStableAsActing(it.params[0], it.actingUser, it.body())) },
    Route("PUT", "api/stables/*/access/*") {
        b.updateAccessAsActing(it.params[0], it.params[1], it.actingUser, it.body())
        noContent
    },
    Route("DELETE", "api/stables/*/access/*") { b.revokeAccessAsActing(it.params[0], it.params[1], it.actingUser); noContent },
    // AnimalRacesApi, PlanTemplatesApi, MyFeedsApi.
    Route("GET", "api/animal-races") { ok(b.listRaces(it.int("page", 1), it.int("size", 20), it.query["search"])) },
    Route("POST", "api/animal-races") { ok(b.createRace(it.body()), 201) },
    Route("PUT", "api/animal-races/*") { ok(b.updateRace(it.params[0], it.body())) },
    Route("GET", "api/plan-templates") {
        ok(b.listTemplates(it.int("page", 1), it.int("size", 20), it.query["search"], it.query["scope"]))
    },
    Route("POST", "api/plan-templates") { ok(b.createTemplate(it.body()), 201) },
    Route("PUT", "api/plan-templates/*") { ok(b.updateTemplate(it.params[0], it.body())) },
    Route("GET", "api/my-feeds/catalog") { ok(b.searchFeeds(it.int("page", 1), it.int("size", 20), it.query["q"])) },
    Route("GET", "api/my-feeds") { ok(b.listMyFeeds(it.actingUser)) },
    Route("POST", "api/my-feeds") { ok(b.addMyFeed(it.actingUser, it.body<AddMyFeedRequest>().catalogFeedId), 201) },
    // HerdChecksApi, AnimalsApi, VariationApi.
    Route("GET", "api/stables/*/herd-checks") { ok(b.herdChecks(it.params[0])) },
    Route("GET", "api/stables/*/herd-checks/*") { ok(b.herdCheck(it.params[0], it.params[1])) },
    Route("GET", "api/stables/*/herd-checks/*/animals") { ok(b.herdCheckAnimals(it.params[0], it.params[1])) },
    Route("GET", "api/stables/*/herd-checks/*/progress") { ok(b.herdCheckProgress(it.params[0], it.params[1])) },
    Route("PUT", "api/stables/*/herd-checks/*/progress") {
        b.saveHerdCheckProgress(it.params[0], it.params[1], it.body())
        noContent
    },
    Route("POST", "api/stables/*/herd-checks/*/tag-applications") {
        ok(b.createTagApplications(it.params[0], it.params[1], it.body()), 201)
    },
    Route("GET", "api/stables/*/animals/removed") { ok(b.removedAnimals(it.params[0])) },
    Route("GET", "api/stables/*/tag-replacements") { ok(b.tagReplacements(it.params[0])) },
    Route("DELETE", "api/stables/*/variations/*/animals/*") {
        b.removeVariationAnimal(it.params[0], it.params[1], it.params[2])
        noContent
    },
)
