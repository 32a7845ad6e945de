/*
 * Holds the state data: a list of lots and an optional mode string.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * A missing lots field becomes an empty list, and a missing mode stays null.
 */
@Serializable
data class StateResponse(
    val lots: List<Lot> = emptyList(),
    val mode: String? = null,
)
