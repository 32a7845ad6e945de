package ru.jallario.app.domain

import java.time.LocalDateTime

// Напоминание: ключ, момент срабатывания, вид и пункт повестки.
data class Reminder(
    val key: String,
    val fireAt: LocalDateTime,
    val kind: ReminderKind,
    val item: AgendaItem,
)
