/*
 * Models a feed page as items plus an unread count and a full flag, each defaulting when absent.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedList(
    val items: List<FeedItem> = emptyList(),
    @Serializable(with = FlexInt::class) val unread: Int = 0,
    @Serializable(with = FlexBool::class) val full: Boolean = false,
)
