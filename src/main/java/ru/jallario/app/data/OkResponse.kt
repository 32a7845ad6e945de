/*
 * Decodes a success flag through FlexBool, false when the field is missing.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(@Serializable(FlexBool::class) val ok: Boolean = false)
