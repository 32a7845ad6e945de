/*
 * Holds one lesson decoded by kotlinx.serialization; the snake_case keys starts_at and
 * duration_min map to camelCase properties, and id, durationMin and cancelled decode through the
 * Flex serializers.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to zero, empty or null
 * instead of failing.
 */
@Serializable
data class Lesson(
    @Serializable(with = FlexLong::class) val id: Long = 0,
    val kind: String? = null,
    val title: String = "",
    @SerialName("starts_at") val startsAt: String = "",
    @SerialName("duration_min") @Serializable(with = FlexInt::class) val durationMin: Int = 0,
    val place: String? = null,
    val note: String? = null,
    @Serializable(with = FlexBool::class) val cancelled: Boolean = false,
    val group: String? = null,
)
