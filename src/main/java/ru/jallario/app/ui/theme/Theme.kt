/*
 * Builds the app's Material 3 theme from bundled font files and selected Palette colors. Two font
 * families feed the Typography, a fixed light color scheme maps Palette entries to Material roles,
 * and AppTheme hands both to MaterialTheme for whatever content it wraps. Only AppTheme is visible
 * outside this file, apart from the font families.
 */
package ru.jallario.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import ru.jallario.app.R

// Вшитые локально шрифты: Montserrat (заголовки, Bold/ExtraBold) и Golos (текст,
// Regular/Medium/SemiBold).
val Montserrat = FontFamily(
    Font(R.font.montserrat_bold, FontWeight.Bold),
    Font(R.font.montserrat_extrabold, FontWeight.ExtraBold),
)

/**
 * Golos supplies body and label text, and its three weights match every weight the Golos styles in
 * Type request: Normal, Medium and SemiBold.
 */
val Golos = FontFamily(
    Font(R.font.golos_regular, FontWeight.Normal),
    Font(R.font.golos_medium, FontWeight.Medium),
    Font(R.font.golos_semibold, FontWeight.SemiBold),
)

/**
 * Roles not set here keep lightColorScheme defaults. surfaceVariant reuses paper, so variant areas
 * blend with the background, while surface and both surfaceContainer roles share the white card
 * color.
 */
private val Colors = lightColorScheme(
    primary              = Palette.accent,
    onPrimary            = Color.White,
    primaryContainer     = Palette.accentTint,
    onPrimaryContainer   = Palette.ink,
    secondary            = Palette.green,
    onSecondary          = Color.White,
    background           = Palette.paper,
    onBackground         = Palette.ink,
    surface              = Palette.card,
    onSurface            = Palette.ink,
    surfaceVariant       = Palette.paper,
    onSurfaceVariant     = Palette.muted,
    error                = Palette.red,
    outline              = Palette.field,
    outlineVariant       = Palette.line,
    surfaceContainer     = Palette.card,
    surfaceContainerHigh = Palette.card,
)

/**
 * Montserrat covers the display, headline and titleLarge roles, all at ExtraBold, which is a
 * bundled weight. Golos covers every other role set here. Unset roles such as displayLarge keep
 * Material defaults. Line heights are fixed in sp, so bodyLarge gives 16sp text on 24sp lines, a
 * 1.5 ratio.
 */
private val Type = Typography(
    displaySmall = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,  fontFamily = Montserrat, lineHeight = 34.sp),
    headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Montserrat, lineHeight = 30.sp),
    headlineSmall  = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Montserrat, lineHeight = 27.sp),
    titleLarge     = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Montserrat, lineHeight = 23.sp),
    titleMedium    = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold,  fontFamily = Golos,    lineHeight = 22.sp),
    titleSmall     = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Golos,    lineHeight = 20.sp),
    bodyLarge      = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal,  fontFamily = Golos,    lineHeight = 24.sp),
    bodyMedium     = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal,  fontFamily = Golos,    lineHeight = 21.sp),
    bodySmall      = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Normal,  fontFamily = Golos,    lineHeight = 18.sp),
    labelLarge     = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = Golos,    lineHeight = 20.sp),
    labelMedium    = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium,  fontFamily = Golos,    lineHeight = 16.sp),
    labelSmall     = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium,  fontFamily = Golos,    lineHeight = 14.sp),
)

/**
 * Wrap the composition root in this. Composables placed outside it don't pick up Colors or Type.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    // Всегда светлая схема: тёмная тема не поддерживается.
    MaterialTheme(
        colorScheme = Colors,
        typography = Type,
        content = content,
    )
}
