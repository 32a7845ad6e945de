package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Элемент ленты. id/locked/read читаются через Flex***-адаптеры.
 * lead/category/published_at — nullable и могут отсутствовать.
 */
@Serializable
data class FeedItem(
    @Serializable(with = FlexLong::class) val id: Long = 0,
    val title: String = "",
    val lead: String? = null,
    val category: String? = null,
    // в JSON поле называется "published_at" (snake_case)
    @SerialName("published_at") val publishedAt: String? = null,
    @Serializable(with = FlexBool::class) val locked: Boolean = false,
    @Serializable(with = FlexBool::class) val read: Boolean = false,
)
