package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * Ответ на сохранение лота. Флаги ok/created читаются через FlexBool.
 */
@Serializable
data class LotSaveResponse(
    @Serializable(with = FlexBool::class) val ok: Boolean = false,
    val updatedAt: String? = null,
    @Serializable(with = FlexBool::class) val created: Boolean = false,
)
