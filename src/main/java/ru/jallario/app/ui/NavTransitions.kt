package ru.jallario.app.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset
import androidx.navigation3.runtime.NavEntryDecorator
import androidx.navigation3.scene.Scene
import ru.jallario.app.ui.theme.Palette

/**
 * Shared by every slide so forward and back take equal time.
 */
private const val NAV_MS = 300
/**
 * One spec drives both the incoming and outgoing slides, keeping them in step.
 */
private val navEasing = tween<IntOffset>(durationMillis = NAV_MS, easing = FastOutSlowInEasing)

// Горизонтальный слайд без fade-альфы. Вперёд: новый экран въезжает справа на всю ширину,
// старый сдвигается влево на треть ширины (i/3). Назад — зеркально.
fun <T : Any> navForward(): AnimatedContentTransitionScope<Scene<T>>.() -> ContentTransform = { slideInHorizontally(navEasing) { it } togetherWith slideOutHorizontally(navEasing) { -it / 3 } }
/**
 * Mirror of navForward: on a 1080 px screen the new screen starts at -360 and the old one ends at
 * +1080. Integer division floors odd widths, e.g. 1000 gives -333.
 */
fun <T : Any> navBack(): AnimatedContentTransitionScope<Scene<T>>.() -> ContentTransform = {
    (slideInHorizontally(navEasing) { -it / 3 } togetherWith slideOutHorizontally(navEasing) { it })
        // targetZ меньше нуля — новый экран рисуется под уходящим, а не поверх него.
        .apply { targetContentZIndex = -1f }
}
// Предиктивный «назад»: та же анимация, что navBack; аргумент не используется.
fun <T : Any> navPredictiveBack(): AnimatedContentTransitionScope<Scene<T>>.(Int) -> ContentTransform {
    // Built once, outside the returned lambda, and reused for every gesture.
    val back = navBack<T>()
    return { _ -> back() }
}

// Оборачивает каждый экран в Box на весь размер с фоном color (по умолчанию paper),
// чтобы экран был непрозрачным во время перехода.
@Composable
fun <T : Any> rememberOpaqueEntryDecorator(color: Color = Palette.paper): NavEntryDecorator<T> =
    remember(color) {
        // Keyed on color, so a new decorator is made only when the color changes.
        NavEntryDecorator(decorate = { entry -> Box(Modifier.fillMaxSize().background(color)) { entry.Content() } })
    }
