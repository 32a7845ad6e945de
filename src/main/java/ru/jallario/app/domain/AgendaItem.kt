package ru.jallario.app.domain

import java.time.LocalDateTime

/** Событие календаря. */
data class AgendaItem(
    val key: String,
    val kind: AgendaKind,
    val at: LocalDateTime,
    val allDay: Boolean,
    val title: String,
    val lotId: Long? = null,
    val periodNumber: Int = 0,
    val price: Double = 0.0,
    val maxPrice: Double? = null,
    val pass: Boolean = false,
    val target: Boolean = false,
    val place: String? = null,
)
