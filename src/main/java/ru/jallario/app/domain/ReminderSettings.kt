package ru.jallario.app.domain

/** Переключатели видов уведомлений. */
data class ReminderSettings(
    val periods: Boolean = true,   // Поступления: «за день до поступления»
    val deadlines: Boolean = true, // Сделки и показы: «за 3 и 1 день»
    val lessons: Boolean = true,   // Пары: «за час»
)
