/*
 * Serializable partner client record where each field has a default, and refund is read through
 * FlexBool.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PartnerClient(
    val name: String = "", val program: String? = null, val date: String? = null,
    val paid: List<String> = emptyList(),
    @Serializable(FlexBool::class) val refund: Boolean = false,
)
