/*
 * Error payload whose texts default to null and captcha to false when absent.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val error: String? = null,
    val message: String? = null,
    @Serializable(with = FlexBool::class) val captcha: Boolean = false,
)
