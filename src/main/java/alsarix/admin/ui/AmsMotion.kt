/*
 * Holds shared animation durations and specs, plus a list-row entrance modifier that animates one
 * 0-to-1 progress value with ListRevealSpec and maps it to alpha and vertical offset in a graphics
 * layer.
 */
package alsarix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Motion tokens for AMS admin UI: durations and short animation specs.
 */
object AmsMotion {
    const val InstantMillis = 80
    const val FastMillis = 120
    const val StandardMillis = 180
    const val NavigationMillis = 220
    const val ListStaggerMillis = 8
    const val InitiallyAnimatedItems = 8

    val ListPlacementSpec: FiniteAnimationSpec<IntOffset> =
        spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)

    val ListRevealSpec: FiniteAnimationSpec<Float> =
        tween(durationMillis = StandardMillis, easing = FastOutSlowInEasing)
}

/** Short entrance tween for list rows: fades in from 90% alpha and slides up by 8dp. */
fun Modifier.listReveal(): Modifier = composed {
    // Remembered so recomposition keeps the current progress instead of resetting it to 0.
    val revealProgress = remember { Animatable(0f) }
    // The Unit key starts the tween once when the row enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        revealProgress.animateTo(1f, AmsMotion.ListRevealSpec)
    }
    graphicsLayer {
        // At progress 0.5, alpha is 0.95 and the row sits 4dp below its final position.
        alpha = 0.9f + 0.1f * revealProgress.value
        translationY = (1f - revealProgress.value) * 8.dp.toPx()
    }
}
