package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Лот с платформы торгов.
 * Числовые, логические и обязательные строковые поля читаются через Flex*-сериализаторы.
 */
@Serializable
data class EfLot(
    @Serializable(with = FlexLong::class)        val id: Long = 0L, // ID лота
    @Serializable(with = FlexInt::class)         val n: Int = 0, // Номер лота
    @Serializable(with = FlexLongOrNull::class)  val p: Long? = null, // Цена
    @Serializable(with = FlexLongOrNull::class)  val dep: Long? = null, // Задаток
    @Serializable(with = FlexDoubleOrNull::class) val depp: Double? = null, // Задаток в процентах
    @Serializable(with = FlexLongOrNull::class)  val st: Long? = null, // Шаг
    @Serializable(with = FlexDoubleOrNull::class) val stp: Double? = null, // Шаг в процентах
    val cat: String? = null, // Код категории
    @SerialName("cat_name") val catName: String? = null, // Название категории
    val kind: String? = null, // Код вида
    @SerialName("kind_name") val kindName: String? = null, // Название вида
    @Serializable(with = FlexBool::class)        val po: Boolean = false,
    @Serializable(with = FlexBool::class)        val rep: Boolean = false,
    @Serializable(with = FlexBool::class)        val chg: Boolean = false,
    @Serializable(with = FlexBool::class)        val demo: Boolean = false,
    @Serializable(with = FlexString::class)      val d: String = "", // Описание лота
    val url: String? = null, // Ссылка на лот
    val pf: String? = null,
    val pl: String? = null,
    @Serializable(with = FlexString::class)      val tn: String = "",
    val af: String? = null,
    val at: String? = null,
    val dt: String? = null, // Дата
    @Serializable(with = FlexBool::class)        val bp: Boolean = false,
    val bn: String? = null,
    @SerialName("case") val caseNo: String? = null, // Номер дела
    val rn: String? = null,
    @Serializable(with = FlexString::class)      val msg: String = "", // Сообщение
    val pub: String? = null,
    val cls: String? = null,
    val clsn: String? = null,
    val steps: List<EfStep> = emptyList(),
    val prt: String? = null,
    val history: List<EfEvent> = emptyList()
)
