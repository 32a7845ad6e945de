/*
 * Holds one decoded JSON payload of counts, distributions and lists, with a default on every
 * property so that any key can be missing. The "detected" value is kept as raw JSON and only
 * turned into a typed object when it is read, so a badly shaped value there does not stop the rest
 * of the payload from decoding.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The boolean, int and nullable double fields are read through the FlexBool, FlexInt and
 * FlexDoubleOrNull serializers, which decide what input forms those fields accept.
 */
@Serializable
data class EfAnalogs(
    // Демо-режим.
    @Serializable(with = FlexBool::class) val demo: Boolean = false,
    // Сырое JSON-поле "detected".
    @SerialName("detected") val detectedRaw: JsonElement? = null,
    val criteria: String? = null,
    @Serializable(with = FlexInt::class) val tier: Int = 0,
    val scope: String? = null,
    @Serializable(with = FlexInt::class) val years: Int = 0,
    @Serializable(with = FlexInt::class) val deals: Int = 0,
    @Serializable(with = FlexInt::class) val sold: Int = 0,
    @Serializable(with = FlexInt::class) val failed: Int = 0,
    @Serializable(with = FlexInt::class) val refused: Int = 0,
    @Serializable(with = FlexInt::class) val ads: Int = 0,
    @Serializable(with = FlexDoubleOrNull::class) val liquidity: Double? = null,
    @Serializable(with = FlexInt::class) val closed: Int = 0,
    val price: EfDist = EfDist(),
    val ratio: EfDist = EfDist(),
    val days: EfDist = EfDist(),
    @Serializable(with = FlexInt::class) val single: Int = 0,
    val start: EfDist = EfDist(),
    @SerialName("per_m2") val perM2: EfDist = EfDist(),
    val po: EfPo = EfPo(),
    val dynamics: List<EfYear> = emptyList(),
    val examples: List<EfExample> = emptyList(),
    @SerialName("open_lots") val openLots: List<EfOpenLot> = emptyList(),
) {
    /** Поле "detected", разобранное как объект; если это не объект или разбор не удался — пустой EfDetected. */
    val detected: EfDetected
        get() = (detectedRaw as? JsonObject)?.let {
            // This decodes again with the shared appJson on every access and caches nothing, so a
            // caller that reads it often should keep the result.
            runCatching { appJson.decodeFromJsonElement(EfDetected.serializer(), it) }.getOrNull()
        } ?: EfDetected()
}
