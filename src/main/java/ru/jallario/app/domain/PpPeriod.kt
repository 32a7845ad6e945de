package ru.jallario.app.domain

import java.time.LocalDate

// Период публичного предложения
data class PpPeriod(
    val number: Int,
    val price: Double,
    val start: LocalDate?,
    val end: LocalDate?,
    val pass: Boolean,
    val target: Boolean,       // первый проходной период
    val current: Boolean,
    val past: Boolean,
)
