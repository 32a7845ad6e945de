/*
 * Message inside a Ticket; absent keys decode to null, and created_at maps to createdAt.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketMessage(
    val role: String? = null,
    val body: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
