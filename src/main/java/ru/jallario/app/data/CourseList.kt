/*
 * Course listing decoded from serialized data, with modules, an expiry flag and an optional level.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode to empty, false or null.
 */
@Serializable
data class CourseList(
    val modules: List<CourseModule> = emptyList(),
    @Serializable(with = FlexBool::class)
    val expired: Boolean = false,
    val level: String? = null,
)
