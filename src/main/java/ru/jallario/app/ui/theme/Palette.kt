package ru.jallario.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Именованные цвета приложения; из части из них [AppTheme] строит цветовую схему.
 */
object Palette {
    /**
     * Ink is the text colour on the background, on surfaces and on primaryContainer in the color
     * scheme, so changing it changes most text.
     */
    val Ink        = Color(0xFF141A24) // основной тёмный: текст на фоне и поверхностях
    val Muted      = Color(0xFF4A5363)
    val Accent     = Color(0xFF1F3A5F) // фирменный акцент (primary)
    val AccentInk  = Color(0xFF152A45)
    val AccentTint = Color(0xFFE9EEF5)
    val AccentLine = Color(0xFFD3DCEA)
    val OnAccentMuted = Color(0xFFD5DDE8)
    val Paper      = Color(0xFFF6F5F1) // фон
    /**
     * Card serves as surface, surfaceContainer and surfaceContainerHigh, so all three keep one
     * white tone.
     */
    val Card       = Color(0xFFFFFFFF)
    val Line       = Color(0xFFE3E0D8) // разделители / рамки секций
    val LineSoft   = Color(0xFFEFEDE7)
    val Track      = Color(0xFFEBE8E0)
    val Field      = Color(0xFFD5D1C6) // обводка полей ввода
    val Metal      = Color(0xFF9A7630)
    val MetalLight = Color(0xFFC9A35A)
    val Soft       = Color(0xFFB9C5D6)
    val Green     = Color(0xFF2F6B3F)
    val GreenTint = Color(0xFFE6EFE8)
    val GreenOnDark = Color(0xFFBFE0C7)
    val Red       = Color(0xFF9C2B2B) // ошибка
    val RedTint   = Color(0xFFF5E7E7)
    val RedOnDark = Color(0xFFF2C4C4)
    val Warn     = Color(0xFF7A5210) // предупреждение
    val WarnTint = Color(0xFFFCF6E8)
    val WarnLine = Color(0xFFECDCB8)
    val LampRed    = Color(0xFFC0392B)
    val LampYellow = Color(0xFFD79A1E)
    val LampGreen  = Color(0xFF2F9E56)
    val LampGray   = Color(0xFFC6CAD1)
    val SegEmpty = Color(0xFFE6E2D9)
    val LadderPast = Color(0xFFDFE4EC)
    val LadderCut = Color(0xFFDDE3EA)
    val Neutral  = Color(0xFFEFEDE7)
    val Disabled   = Color(0xFFC9CED6)
    /** Текст на disabled-элементе. */
    val OnDisabled = Color(0xFF4A5462)
}
