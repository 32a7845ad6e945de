package ru.jallario.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Единая модель лота.
 * Имена полей совпадают с ключами JSON.
 */
@Serializable
data class Lot(
    @Serializable(with = FlexLong::class) val id: Long = 0,
    val title: String = "",
    val type: String? = null,
    val auctionType: String? = null,
    val status: String = "STUDY",
    val region: String? = null,
    @Serializable(with = FlexString::class) val caseNo: String = "",
    val debtor: String? = null,
    val organizer: String? = null,     // название организатора
    val etp: String? = null,
    @Serializable(with = FlexString::class) val lotNo: String = "",
    @Serializable(with = FlexString::class) val auctionNo: String = "",
    val efrsb: String? = null,
    val etpUrl: String? = null,
    @Serializable(with = FlexDouble::class) val startPrice: Double = 0.0,
    @Serializable(with = FlexDouble::class) val deposit: Double = 0.0,
    val deadline: String? = null,
    val viewDate: String? = null,
    val notes: String? = null,
    val updatedAt: String? = null,
    val pp: PpSettings? = null,
    val calc: CalcSaved? = null,
    @Serializable(with = FlexLong::class) val efrsbLot: Long = 0,
    @Serializable(with = FlexString::class) val srcText: String = "",
    // Свободная структура, хранится как JSON
    val wallet: JsonElement? = null,
)
