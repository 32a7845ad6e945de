/*
 * Models one serializable partner payload where each part may be absent from the decoded data.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode to the defaults given below, so the lists are empty rather than null.
 */
@Serializable
data class PartnerResponse(
    val partner: PartnerInfo? = null,
    val terms: PartnerTerms? = null,
    val stats: PartnerStats? = null,
    val clients: List<PartnerClient> = emptyList(),
    val payouts: List<PartnerPayout> = emptyList(),
)
