/*
 * Holds the list of site lots decoded from a serialized response.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * If the items field is missing, it decodes to an empty list.
 */
@Serializable
data class SiteLotsResponse(
    val items: List<SiteLot> = emptyList(),
)
