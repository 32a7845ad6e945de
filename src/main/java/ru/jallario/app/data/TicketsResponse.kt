package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Ответ вида {"items":[...]}. */
@Serializable
data class TicketsResponse(
    val items: List<Ticket> = emptyList(),
)
