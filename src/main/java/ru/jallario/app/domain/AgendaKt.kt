@file:JvmName("AgendaKt")

package ru.jallario.app.domain

// Статусы лотов, для которых строятся окна тура.
internal val WATCHED_PERIODS = setOf("STUDY", "CALC", "APPROVED")

// Закрытые статусы: по ним не строятся дедлайны и осмотры.
internal val CLOSED = setOf("BID", "WON", "LOST", "DROPPED")
