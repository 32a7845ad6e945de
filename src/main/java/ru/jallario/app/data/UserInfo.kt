/*
 * Holds a user's profile as decoded by kotlinx.serialization, with missing fields taking defaults,
 * and derives access flags from its string fields.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val name: String? = null,
    val role: String = "STUDENT",
    @SerialName("access_level") val accessLevel: String? = null,
    val subject: String? = null,
    @SerialName("access_until") val accessUntil: String? = null,
    val mode: String = "edit",
    // Разрешение на доступ к ЕФРСБ, читается через FlexBool (по умолчанию false).
    @Serializable(with = FlexBool::class) val efrsb: Boolean = false,
) {
    /**
     * The match is exact and case-sensitive, so a null accessLevel with role ADMIN still gives
     * true.
     */
    val isFull: Boolean get() = accessLevel == "FULL" || role == "ADMIN"
    /**
     * Only the exact string read turns this on; the default edit or any other mode leaves it
     * false.
     */
    val readOnly: Boolean get() = mode == "read"
}
