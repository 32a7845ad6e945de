package ru.jallario.app.domain

import java.time.LocalDate

/** Шаг РПП (публичное предложение). */
data class LadderStep(
    val index: Int,
    val price: Double,
    val start: LocalDate,
    val end: LocalDate,
)
