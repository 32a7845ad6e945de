/*
 * Wraps the decoded list of lessons; a missing items key yields an empty list.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LessonsResponse(
    val items: List<Lesson> = emptyList(),
)
