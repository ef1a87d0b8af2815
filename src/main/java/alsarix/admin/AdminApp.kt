/*
 * Chooses what the admin window shows. While ImpersonationSession holds a stable, the whole window
 * is ActingOwnerScreen for it. Otherwise a navigation rail over the AdminScreen entries sits
 * beside the screen that is picked. The rail's selection is local remembered state, and each entry
 * maps to exactly one screen in the when at the end. Every API object is passed down from the
 * caller, and each screen gets only the ones it uses.
 */
package alsarix.admin

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.nav_plan_templates
import amsadmin.composeapp.generated.resources.nav_breeds
import amsadmin.composeapp.generated.resources.nav_stables
import amsadmin.composeapp.generated.resources.nav_stables_management
import amsadmin.composeapp.generated.resources.nav_users
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AnimalRacesApi
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.HerdChecksApi
import alsarix.admin.network.MyFeedsApi
import alsarix.admin.network.PlanTemplatesApi
import alsarix.admin.network.StablesApi
import alsarix.admin.network.VariationApi
import alsarix.admin.session.SessionStore
import alsarix.admin.ui.AllStablesScreen
import alsarix.admin.ui.BreedsScreen
import alsarix.admin.ui.ImpersonationSession
import alsarix.admin.ui.PlanTemplatesScreen
import alsarix.admin.ui.StablesManagementScreen
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** The screens of the navigation rail, in rail order. */
enum class AdminScreen(val label: StringResource, val icon: ImageVector) {
    /**
     * The declaration order here is the rail order; each label is a string resource, resolved when
     * the rail item is drawn.
     */
    Stables(Res.string.nav_stables, Icons.Filled.Home),
    StablesManagement(Res.string.nav_stables_management, Icons.Filled.Edit),
    Users(Res.string.nav_users, Icons.Filled.Person),
    PlanTemplates(Res.string.nav_plan_templates, Icons.Filled.DateRange),
    Breeds(Res.string.nav_breeds, Icons.Filled.Pets),
}

/** The admin app: a navigation rail beside the screen it picks. */
@Composable
fun AdminApp(
    adminApi: AdminApi,
    stablesApi: StablesApi,
    session: SessionStore,
    racesApi: AnimalRacesApi,
    templatesApi: PlanTemplatesApi,
    feedsApi: MyFeedsApi,
    herdChecksApi: HerdChecksApi,
    animalsApi: AnimalsApi,
    variationApi: VariationApi,
) {
    // The selection is remembered before the acting check, so the rail returns to the same screen
    // after an acting session ends.
    var screen by remember { mutableStateOf(AdminScreen.Stables) }
    // Read on each composition; which branch runs follows its current value.
    val acting = ImpersonationSession.stable
    if (acting != null) {
        // While the admin acts as a stable's owner, the window is that owner's until the session ends.
        ActingOwnerScreen(acting, adminApi, stablesApi, feedsApi, herdChecksApi, animalsApi, variationApi)
        // The early return skips the rail and every admin screen for as long as a stable is held.
        return
    }
    Row {
        NavigationRail {
            // Iterating entries means a new AdminScreen entry gets a rail item without further
            // changes here.
            AdminScreen.entries.forEach { item ->
                NavigationRailItem(
                    selected = item == screen,
                    onClick = { screen = item },
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(stringResource(item.label)) },
                )
            }
        }
        // As a when over an enum subject it must cover every entry, so adding an AdminScreen entry
        // needs a branch here.
        when (screen) {
            AdminScreen.Stables -> AllStablesScreen(adminApi, stablesApi, session)
            AdminScreen.StablesManagement -> StablesManagementScreen(adminApi, stablesApi)
            // The users screen gets both the admin and stables APIs, which the user detail pane
            // uses for its stable cards.
            AdminScreen.Users -> UsersListScreen(adminApi, stablesApi)
            AdminScreen.PlanTemplates -> PlanTemplatesScreen(templatesApi, adminApi)
            AdminScreen.Breeds -> BreedsScreen(racesApi)
        }
    }
}
