/*
 * Partner record decoded with kotlinx.serialization, where every field may be absent from the
 * input.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input decode to null or to an empty list.
 */
@Serializable
data class PartnerInfo(
    val code: String? = null,
    val status: String? = null,
    // Ключи недостающих реквизитов.
    val missing: List<String> = emptyList(),
    val link: String? = null,
)
