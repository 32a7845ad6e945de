/*
 * One feed post as decoded from JSON; the published_at key maps to publishedAt.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode to zero, empty, false or null.
 */
@Serializable
data class FeedPost(
    @Serializable(with = FlexLong::class) val id: Long = 0L,
    val title: String = "",
    val lead: String? = null,
    val category: String? = null,
    @SerialName("published_at") val publishedAt: String? = null,
    @Serializable(with = FlexInt::class) val minutes: Int = 0,
    @Serializable(with = FlexBool::class) val locked: Boolean = false,
    val html: String? = null
)
