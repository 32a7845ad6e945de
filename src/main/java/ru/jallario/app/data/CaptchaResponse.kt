/*
 * Serializable captcha reply carrying id and image strings, both optional when decoding.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CaptchaResponse(
    val id: String = "",
    val image: String = ""
)
