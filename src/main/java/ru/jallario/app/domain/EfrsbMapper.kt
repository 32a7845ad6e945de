package ru.jallario.app.domain

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.roundToLong

import ru.jallario.app.data.EfLot
import ru.jallario.app.data.Lot
import ru.jallario.app.data.PpSettings

/**
 * ЕФРСБ: сообщение → лот. Суммы приходят в копейках, даты режем по YYYY-MM-DD.
 * Пустой заголовок → «Лот № N», ссылки не по https отбрасываем.
 */
object EfrsbMapper {
    /** Категория → тип актива. Неизвестное/пустое → OTHER. */
    private val TYPE = mapOf(
        "flat" to "FLAT", "commercial" to "NONRES", "land" to "LAND", "auto" to "CAR",
        "machinery" to "SPECTECH", "equipment" to "EQUIP", "vessel" to "OTHER",
        "share" to "SHARE", "debt" to "DEBT", "other" to "OTHER",
    )

    /** Дедлайн — с минутами (YYYY-MM-DD[ T]HH:MM…). */
    private val DEADLINE_RE = Regex("""^\d{4}-\d{2}-\d{2}[ T]\d{2}:\d{2}""")

    /** Заголовок: первая содержательная часть «описания». Отсутствует → «Лот № N». */
    fun title(c: EfLot): String {
        val first = c.d.split(',', ';', '\n').firstOrNull()?.trim().orEmpty()
        if (first.isEmpty()) return "Лот № ${c.n}"
        // 88 chars plus the ellipsis keeps titles at 89, within 90.
        return if (first.length > 90) first.take(88) + "…" else first
    }

    /** Тип торгов: закрытое/открытое ПП, повторные торги, обычный аукцион. */
    fun auctionType(c: EfLot): String = when {
        // po is checked before rep, so a repeated public offer maps to PP.
        c.po && c.kind == "ClosePublicOffer" -> "PP_CLOSED"
        c.po -> "PP"
        c.rep -> "REPEAT"
        else -> "AUCTION"
    }

    /** Нормализует дату-время сервера к «YYYY-MM-DDTHH:MM» или null. */
    fun deadline(at: String?): String? {
        val s = at?.takeIf { DEADLINE_RE.containsMatchIn(it) } ?: return null
        // The regex guarantees at least 16 chars. Seconds and zone are cut: "YYYY-MM-DD
        // HH:MM:SS+03" → "YYYY-MM-DDTHH:MM".
        return "${s.take(10)}T${s.substring(11, 16)}"
    }

    /** Календарный день YYYY-MM-DD → LocalDate (null — дату не разобрать). */
    private fun parseDate(from: String?): LocalDate? =
        runCatching { LocalDate.parse(from?.take(10) ?: return null) }.getOrNull()

    /**
     * ПП из ценовой сетки: начальная = сетка[0], мин. = последняя ступень, дни/% шага — медианы
     * соседних ступеней. Нет сетки → null.
     */
    fun pp(c: EfLot): PpSettings? {
        val s = c.steps
        // Two steps guarantee a non-empty discs list, and a positive s[0].price keeps the division
        // finite.
        if (s.size < 2 || s[0].price <= 0) return null
        // Pairs with an unparseable date yield 0 and are filtered out. If no positive gap remains,
        // days falls back to 7.
        val gaps = s.zipWithNext { a, b ->
            val da = parseDate(a.from)
            val db = parseDate(b.from)
            if (da != null && db != null) {
                ChronoUnit.DAYS.between(da, db).toInt()
            } else {
                0
            }
        }.filter { it > 0 }.sorted()
        // Each step's drop is a percent of the initial price, not of the previous step.
        // 100000→90000→80000 gives 10% and 10%.
        val discs = s.zipWithNext { a, b -> (a.price - b.price).toDouble() / s[0].price * 100 }
            .sorted()
        return PpSettings(
            start = (s[0].price / 100.0).roundToLong().toDouble(),
            step = (Math.round(discs[discs.size / 2] * 100) / 100.0).coerceIn(0.0, 100.0),
            days = if (gaps.isNotEmpty()) gaps[gaps.size / 2].coerceAtMost(365) else 7,
            from = s[0].from?.take(10)?.takeIf { it.length == 10 },
            cutoff = (s.last().price / 100.0).roundToLong().toDouble(),
            count = s.size.coerceAtMost(60),
        )
    }

    /**
     * A whole number drops ".0", and the decimal separator becomes a comma: 5.0 → "5%", 2.5 →
     * "2,5%".
     */
    private fun pct(v: Double?): String? =
        v?.let { (if (it % 1 == 0.0) it.toLong().toString() else it.toString()).replace('.', ',') + "%" }

    private fun money(pctValue: Double?, kop: Long?): String =
        listOfNotNull(pct(pctValue), kop?.let { Fmt.rub(it / 100.0) }).joinToString(" · ")

    /** Примечания: номер/дата сообщения, регион, задаток/шаг, порядок снижения цены — строками. */
    fun notes(c: EfLot): String = listOfNotNull(
        "Из ЕФРСБ: сообщение № ${c.msg.ifBlank { "—" }}${c.pub?.let { " от ${Fmt.efrsbDate(it, false)}" } ?: ""}" +
            (if (c.demo) " (демо-данные)" else "") + ".",
        c.rn?.takeIf { it.isNotBlank() }?.let {
            "Регион — по должнику, проверьте местонахождение имущества."
        },
        if (c.dep != null || c.depp != null) "Задаток: ${money(c.depp, c.dep)}." else null,
        if (c.st != null || c.stp != null) "Шаг аукциона: ${money(c.stp, c.st)}." else null,
        c.prt?.takeIf { it.isNotBlank() }?.let { "Порядок снижения цены: $it" },
    ).joinToString("\n")

    /** EF lot + id → доменный [Lot]. Длины режем под поля лота. */
    fun toLot(c: EfLot, id: Long): Lot {
        val title = title(c)
        return Lot(
            id = id,
            title = title,
            type = TYPE[c.cat] ?: "OTHER",
            auctionType = auctionType(c),
            status = "STUDY",
            region = c.rn.orEmpty().take(120),
            caseNo = c.caseNo.orEmpty().take(64),
            // При bp имя из bn не переносим.
            debtor = if (c.bp) "" else c.bn.orEmpty().take(255),
            etp = c.pl.orEmpty().take(120),
            lotNo = if (c.n > 0) c.n.toString() else "",
            auctionNo = c.tn.take(64),
            efrsb = c.url?.takeIf { it.startsWith("https://") }.orEmpty(),
            // Копейки → рубли, округление до рубля.
            startPrice = c.p?.let { (it / 100.0).roundToLong().toDouble() } ?: 0.0,
            deposit = c.dep?.let { (it / 100.0).roundToLong().toDouble() } ?: 0.0,
            deadline = deadline(c.at),
            notes = notes(c),
            pp = pp(c),
            efrsbLot = c.id,
            srcText = c.d.take(600),
        )
    }
}
