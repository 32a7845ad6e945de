package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Раздел курса с пунктами. */
@Serializable
data class CourseModule(
    val module: String = "",
    val items: List<CourseItem> = emptyList(),
)
