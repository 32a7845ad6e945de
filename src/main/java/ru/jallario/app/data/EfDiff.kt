/*
 * Holds one change to field f as old and new JSON values, plus a money flag.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class EfDiff(
    val f: String = "",
    val old: JsonElement? = null,
    val new: JsonElement? = null,
    @Serializable(with = FlexBool::class) val money: Boolean = false,
)
