package alsarix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

/** The bold slab face of screen titles, shipped as a resource of the app. */
@Composable
fun SlabBioBoldFamily(): FontFamily = remember {
    FontFamily(Font(resource = "font/SlabBioBold.ttf", weight = FontWeight.Bold))
}
