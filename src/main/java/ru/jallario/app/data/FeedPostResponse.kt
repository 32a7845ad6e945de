/*
 * Wraps the post payload; a missing post key leaves post null.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FeedPostResponse(val post: FeedPost? = null)
