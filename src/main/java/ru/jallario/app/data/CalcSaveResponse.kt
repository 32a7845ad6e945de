package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на сохранение расчёта: признак успеха и идентификатор сохранённого расчёта.
 */
@Serializable
data class CalcSaveResponse(
    @Serializable(with = FlexBool::class) val ok: Boolean = false,
    @SerialName("calc_id") @Serializable(with = FlexLong::class) val calcId: Long = 0,
)
