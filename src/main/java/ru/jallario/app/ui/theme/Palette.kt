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
    val ink        = Color(0xFF141A24) // основной тёмный: текст на фоне и поверхностях
    val muted      = Color(0xFF4A5363)
    val accent     = Color(0xFF1F3A5F) // фирменный акцент (primary)
    val accentInk  = Color(0xFF152A45)
    val accentTint = Color(0xFFE9EEF5)
    val accentLine = Color(0xFFD3DCEA)
    val onAccentMuted = Color(0xFFD5DDE8)
    val paper      = Color(0xFFF6F5F1) // фон
    /**
     * Card serves as surface, surfaceContainer and surfaceContainerHigh, so all three keep one
     * white tone.
     */
    val card       = Color(0xFFFFFFFF)
    val line       = Color(0xFFE3E0D8) // разделители / рамки секций
    val lineSoft   = Color(0xFFEFEDE7)
    val track      = Color(0xFFEBE8E0)
    val field      = Color(0xFFD5D1C6) // обводка полей ввода
    val metal      = Color(0xFF9A7630)
    val metalLight = Color(0xFFC9A35A)
    val soft       = Color(0xFFB9C5D6)
    val green     = Color(0xFF2F6B3F)
    val greenTint = Color(0xFFE6EFE8)
    val greenOnDark = Color(0xFFBFE0C7)
    val red       = Color(0xFF9C2B2B) // ошибка
    val redTint   = Color(0xFFF5E7E7)
    val redOnDark = Color(0xFFF2C4C4)
    val warn     = Color(0xFF7A5210) // предупреждение
    val warnTint = Color(0xFFFCF6E8)
    val warnLine = Color(0xFFECDCB8)
    val lampRed    = Color(0xFFC0392B)
    val lampYellow = Color(0xFFD79A1E)
    val lampGreen  = Color(0xFF2F9E56)
    val lampGray   = Color(0xFFC6CAD1)
    val segEmpty = Color(0xFFE6E2D9)
    val ladderPast = Color(0xFFDFE4EC)
    val ladderCut = Color(0xFFDDE3EA)
    val neutral  = Color(0xFFEFEDE7)
    val disabled   = Color(0xFFC9CED6)
    /** Текст на disabled-элементе. */
    val onDisabled = Color(0xFF4A5462)
}
