/*
 * Ticket read with kotlinx.serialization; every field has a default, so absent keys yield 0, null
 * or an empty message list.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Ticket(
    @Serializable(with = FlexLong::class) val id: Long = 0L,
    val topic: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val messages: List<TicketMessage> = emptyList(),
)
