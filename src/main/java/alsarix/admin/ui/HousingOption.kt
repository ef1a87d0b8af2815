/*
 * Pairs each housing choice with the text sent to the server and the string resource used for its
 * on-screen label.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.ration_housing_barn
import amsadmin.composeapp.generated.resources.ration_housing_lowland
import amsadmin.composeapp.generated.resources.ration_housing_mountain
import org.jetbrains.compose.resources.StringResource

/**
 * Because the enum is private, it is visible only inside this file.
 */
private enum class HousingOption(val serverName: String, val labelRes: StringResource) {
    Barn("Barn", Res.string.ration_housing_barn),
    Lowland("Lowland", Res.string.ration_housing_lowland),
    Mountain("Mountain", Res.string.ration_housing_mountain),
}
