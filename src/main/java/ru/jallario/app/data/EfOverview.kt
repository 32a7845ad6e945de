/*
 * Holds a server overview decoded with kotlinx.serialization: totals, the last_pub value, several
 * lists of EfCount, ratios and per-category stats. Every property has a default, so a response
 * that lacks any key still decodes. The cat_names and kind_names dictionaries stay as raw
 * JsonElement and become string maps only when read.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Все поля сервера опциональны-по-умолчанию → парсинг устойчив к частичному ответу.
 * demo и sold_n читаются через FlexBool / FlexInt.
 */
@Serializable
data class EfOverview(
    @Serializable(with = FlexBool::class) val demo: Boolean = false,
    val totals: EfTotals = EfTotals(),
    @SerialName("last_pub") val lastPub: String? = null,
    val regions: List<EfCount> = emptyList(),
    val cats: List<EfCount> = emptyList(),
    val kinds: List<EfCount> = emptyList(),
    val results: List<EfCount> = emptyList(),
    @SerialName("trade_results") val tradeResults: List<EfCount> = emptyList(),
    val places: List<EfCount> = emptyList(),
    val deposit: List<EfCount> = emptyList(),
    @Serializable(with = FlexInt::class) @SerialName("sold_n") val soldN: Int = 0,
    @SerialName("sold_bins") val soldBins: List<EfCount> = emptyList(),
    val ratio: List<EfRatio> = emptyList(),
    @SerialName("cat_stats") val catStats: List<EfCatStat> = emptyList(),
    // Сырые словари имён; в Map<String, String> превращаются через toStringMap ниже.
    @SerialName("cat_names") val catNamesRaw: JsonElement? = null,
    @SerialName("kind_names") val kindNamesRaw: JsonElement? = null,
) {
    /**
     * This is a getter, not a stored field, so toStringMap runs on catNamesRaw at every access;
     * keep the result in a local variable when reading it repeatedly.
     */
    val catNames: Map<String, String> get() = toStringMap(catNamesRaw)
    /**
     * Same per-access conversion as catNames, over kindNamesRaw.
     */
    val kindNames: Map<String, String> get() = toStringMap(kindNamesRaw)
}
