package ru.jallario.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.roundToLong

/**
 * Русское форматирование:
 *   рубли с неразрывными пробелами:  1 534 820 ₽
 *   короткий формат:                 3,9 млн / 800 тыс
 *   даты:                            25.06 / 25.06.2026, завершение 24.06.2026 14:00.
 */
object Fmt {
    /**
     * A non-breaking space keeps digit groups and the ₽ sign from wrapping onto separate lines.
     */
    private const val NBSP = '\u00A0'

    /** 1_534_820.0 -> "1 534 820 ₽" (неразрывные пробелы, целые рубли). */
    fun rub(value: Double): String {
        // roundToLong throws on NaN and clamps infinities to the Long range.
        val n = value.roundToLong()
        val s = kotlin.math.abs(n).toString()
        val out = StringBuilder()
        s.forEachIndexed { i, c ->
            if (i > 0 && (s.length - i) % 3 == 0) out.append(NBSP)
            out.append(c)
        }
        // The minus is the typographic sign U+2212, not a hyphen.
        val sign = if (n < 0) "−" else ""
        return "$sign$out${NBSP}₽"
    }

    /** Короткий: 3,9 млн / 800 тыс. */
    fun short(value: Double): String {
        val a = kotlin.math.abs(value)
        // The threshold is on the absolute value, so large negatives also get "млн".
        return if (a >= 1_000_000) {
            // "%.2f" and then trimming: 3_900_000 gives "3,90", then "3,9"; 10_000_000 gives
            // "10,00", then "10,", then "10".
            val v = String.format(RU, "%.2f", value / 1_000_000)
                .trimEnd('0').trimEnd(',', '.')
            "${v}${NBSP}млн"
        } else {
            "${(value / 1_000).roundToLong()}${NBSP}тыс"
        }
    }

    /** Короткий формат из КОПЕЕК с рублями и крупными масштабами: 10 млн ₽ / 2,5 млрд ₽ / 10 500 ₽. */
    fun shortKop(kop: Long?): String {
        if (kop == null) return "—"
        val r = kop / 100.0
        return when {
            // These branches compare the signed value, so negative amounts always fall through to
            // rub. 250_000_000_000 kopecks gives "2,5 млрд ₽"; a ",0" tenth is dropped.
            r >= 1_000_000_000 -> "${String.format(RU, "%.1f", r / 1_000_000_000).removeSuffix(",0")}${NBSP}млрд${NBSP}₽"
            r >= 1_000_000 -> "${String.format(RU, "%.1f", r / 1_000_000).removeSuffix(",0")}${NBSP}млн${NBSP}₽"
            else -> rub(r)
        }
    }

    /** Целые рубли из КОПЕЕК; null -> "—". */
    fun rubKop(kop: Long?): String = if (kop == null) "—" else rub(kop / 100.0)

    /**
     * Reuses the grouping from rub and removes only the currency suffix.
     */
    fun int(value: Long): String = rub(value.toDouble()).removeSuffix("${NBSP}₽")

    /**
     * Takes a fraction, not a percent: 0.085 gives "8,5%".
     */
    fun pct(value: Double): String = String.format(RU, "%.1f%%", value * 100)

    /** Парсит "1 534 820" / "1534820,5" -> рубли. */
    fun parseAmount(text: String): Double =
        text.replace(" ", "").replace("$NBSP", "").replace(',', '.').toDoubleOrNull() ?: 0.0

    /**
     * Сумма для ПОЛЯ ВВОДА: целые рубли БЕЗ ₽ и без разделителей, чтобы parseAmount
     * мог разобрать её обратно; ноль -> пусто.
     */
    fun amountInput(value: Double): String = if (value == 0.0) "" else value.roundToLong().toString()

    /** Процент/число для ПОЛЯ ВВОДА: "8", "4,5"; ноль -> пусто. */
    fun numberInput(value: Double): String =
        if (value == 0.0) "" else if (value % 1.0 == 0.0) value.toLong().toString() else value.toString().replace('.', ',')

    // --- даты ---
    private val dayMonth = DateTimeFormatter.ofPattern("dd.MM", RU)
    private val fullDate = DateTimeFormatter.ofPattern("dd.MM.yyyy", RU)
    private val time = DateTimeFormatter.ofPattern("HH:mm", RU)
    private val weekdayLong = DateTimeFormatter.ofPattern("EEEE, d MMMM", RU)
    private val dayLong = DateTimeFormatter.ofPattern("d MMMM", RU)
    /**
     * "LLLL" is the stand-alone month ("июнь"), while "MMMM" in dayLong gives the genitive ("17
     * июня").
     */
    private val monthYear = DateTimeFormatter.ofPattern("LLLL yyyy", RU)

    fun dayMonth(date: LocalDate): String = date.format(dayMonth)

    fun date(date: LocalDate): String = date.format(fullDate)

    fun time(dt: LocalDateTime): String = dt.format(time)

    /** "25.06, 14:00". */
    fun dayMonthTime(dt: LocalDateTime): String = "${dt.format(dayMonth)}, ${dt.format(time)}"

    fun dayLong(date: LocalDate): String = date.format(dayLong)

    /** "Июнь 2026" — месяц с заглавной буквы. */
    fun monthYear(date: LocalDate): String =
        date.format(monthYear).replaceFirstChar { it.titlecase(RU) }

    /**
     * Дата/время из формата ЕФРСБ "yyyy-MM-dd HH:mm:ss" → "dd.MM.yyyy HH:mm".
     * Пустое или короче даты → "". Время "00:00" не выводится.
     */
    fun efrsbDate(text: String?, withTime: Boolean = true): String {
        // The length check keeps the fixed-position substrings below in range.
        if (text.isNullOrBlank() || text.length < 10) return ""
        // Positions are fixed with no validation: "2026-06-24 14:00:00" gives "24.06.2026 14:00".
        val d = "${text.substring(8, 10)}.${text.substring(5, 7)}.${text.substring(0, 4)}"
        val t = if (text.length >= 16) text.substring(11, 16) else ""
        // Midnight is taken to mean the time is unknown and is left out.
        return if (withTime && t.isNotEmpty() && t != "00:00") "$d $t" else d
    }

    /** "Среда, 17 июня". */
    fun weekdayHeading(date: LocalDate): String =
        date.format(weekdayLong).replaceFirstChar { it.titlecase(RU) }

    /**
     * ISO-дата ("YYYY-MM-DD...") → "DD.MM.YYYY".
     * Пустую строку → ""; некорректную — как есть, без исключения.
     */
    fun isoDate(text: String?): String {
        if (text.isNullOrBlank()) return ""
        return try {
            // take(10) drops any time or zone part before ISO parsing.
            LocalDate.parse(text.take(10)).format(fullDate)
        } catch (e: Throwable) {
            // The whole original text is returned, including any time part.
            text // fallback: показать как есть
        }
    }
}
