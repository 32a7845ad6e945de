/*
 * Holds an editable draft of a lot with every value kept as text, and converts it to and from a
 * stored Lot. The from function fills a draft from a Lot, or returns defaults when given null. The
 * error function checks the draft, and toLot parses the text back into a copy of an existing Lot.
 * The Saver keeps a draft across process recreation as a positional list, so toList and its
 * restore step must list the fields in the same order.
 */
package ru.jallario.app.ui.screens

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.PpSettings
import ru.jallario.app.domain.Fmt

/** Черновик формы лота: все поля как текст (редактируемый с полной точностью). */
data class LotForm(
    val title: String = "",
    val type: String = "OTHER",
    val auctionType: String = "PP",
    val region: String = "",
    val startPrice: String = "",
    val deposit: String = "",
    val deadlineDate: String = "",        // YYYY-MM-DD (пусто — пока не назначен)
    val deadlineTime: String = "",        // HH:mm (пусто — пока не назначен)
    val etp: String = "",
    val auctionNo: String = "",
    val lotNo: String = "",
    val caseNo: String = "",
    val debtor: String = "",
    val organizer: String = "",
    val efrsb: String = "",
    val etpUrl: String = "",
    val notes: String = "",
    val ppStart: String = "",
    val ppStep: String = "",
    val ppDays: String = "",
    val ppFrom: String = "",             // YYYY-MM-DD
    val ppCutoff: String = "",
    val ppCount: String = "",
    val viewDate: String = ""            // YYYY-MM-DD
) {
    /**
     * Both public-offer kinds enable the price-reduction checks in error and the building of
     * PpSettings in toLot.
     */
    val isPublicOffer get() = auctionType == "PP" || auctionType == "PP_CLOSED"

    /**
     * Position matters here, because Saver restores by index into the constructor; a new field
     * must be appended here and read at the same index in restore.
     */
    fun toList(): List<String> =
        listOf(
            title, type, auctionType, region, startPrice, deposit, deadlineDate, deadlineTime,
            etp, auctionNo, lotNo, caseNo, debtor, organizer, efrsb, etpUrl, notes,
            ppStart, ppStep, ppDays, ppFrom, ppCutoff, ppCount, viewDate
        )

    /**
     * Returns the string resource of the first failing check in the order below, or null when the
     * draft passes. With a blank title and a bad URL, only the title error is reported.
     */
    fun error(): Int? {
        return when {
            title.isBlank() -> R.string.edit_err_title
            // Once a date is set, the time must match TIME exactly. An empty time or "9:30" fails
            // because the hour needs two digits.
            deadlineDate.isNotBlank() && !TIME.matches(deadlineTime) -> R.string.edit_err_time
            deadlineDate.isBlank() && deadlineTime.isNotBlank() -> R.string.edit_err_date
            // Допускаются только https-адреса.
            efrsb.isNotBlank() && !efrsb.trim().startsWith("https://") -> R.string.edit_err_url
            // Both links are trimmed before the prefix check, matching the trimmed values that
            // toLot stores.
            etpUrl.isNotBlank() && !etpUrl.trim().startsWith("https://") -> R.string.edit_err_url
            // При заданной начальной цене ППП шаг и число дней должны быть положительными.
            isPublicOffer && ppStart.isNotBlank() &&
                (Fmt.parseAmount(ppStep) <= 0.0 || Fmt.parseAmount(ppDays) <= 0.0) -> R.string.edit_err_pp
            // This bound applies to every auction type, even when ppStart is blank, so a step of
            // "150" is rejected on any lot.
            Fmt.parseAmount(ppStep) > 100.0 -> R.string.edit_err_pp
            else -> null
        }
    }

    /**
     * Собрать Lot. Изменяемые поля пишутся поверх копии [base], поэтому поля Lot,
     * которые форма не трогает, при сохранении не теряются.
     */
    fun toLot(id: Long, base: Lot?): Lot =
        (base ?: Lot(id)).copy(
            id = id,
            title = title.trim(),
            type = type,
            auctionType = auctionType,
            region = region.trim(),
            caseNo = caseNo.trim(),
            debtor = debtor.trim(),
            organizer = organizer.trim(),
            etp = etp.trim(),
            lotNo = lotNo.trim(),
            auctionNo = auctionNo.trim(),
            efrsb = efrsb.trim(),
            etpUrl = etpUrl.trim(),
            startPrice = Fmt.parseAmount(startPrice),
            deposit = Fmt.parseAmount(deposit),
            deadline = if (deadlineDate.isBlank()) null else deadlineDate + "T" + deadlineTime,
            viewDate = viewDate.ifBlank { null },
            notes = notes,
            pp = if (isPublicOffer && Fmt.parseAmount(ppStart) > 0) {
                // Built only when the parsed start price is above zero. Days and count are
                // truncated by toInt, so "2.9" becomes 2.
                PpSettings(
                    start = Fmt.parseAmount(ppStart),
                    step = Fmt.parseAmount(ppStep),
                    days = Fmt.parseAmount(ppDays).toInt(),
                    from = ppFrom.ifBlank { null },
                    cutoff = Fmt.parseAmount(ppCutoff),
                    count = Fmt.parseAmount(ppCount).toInt(),
                )
            } else null
        )

    /**
     * The restore step accepts a 23-element list by defaulting viewDate to empty.
     */
    companion object {
        // The pattern is anchored and accepts hours 00–23 and minutes 00–59 only.
        private val TIME = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")

        /** Переносим черновик через пересоздание процесса. */
        val Saver: Saver<LotForm, Any> = listSaver(
            save = { it.toList() },
            restore = { s ->
                LotForm(
                    s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], s[10],
                    s[11], s[12], s[13], s[14], s[15], s[16], s[17], s[18], s[19],
                    s[20], s[21], s[22],
                    if (23 < s.size) s[23] else ""
                )
            }
        )

        fun from(lot: Lot?): LotForm {
            if (lot == null) return LotForm()
            // The date is the first 10 characters of the deadline, and the time is the five
            // characters after the separator. Each part is kept only at full length, so a deadline
            // with no time part yields an empty time, which error then rejects.
            val dl = lot.deadline
            // Zero or negative days and count show as empty fields rather than "0".
            val pp = lot.pp
            return LotForm(
                title = lot.title,
                type = lot.type ?: "OTHER",
                auctionType = lot.auctionType ?: "PP",
                region = lot.region.orEmpty(),
                startPrice = Fmt.amountInput(lot.startPrice),
                deposit = Fmt.amountInput(lot.deposit),
                deadlineDate = dl?.take(10)?.takeIf { it.length == 10 }.orEmpty(),
                deadlineTime = dl?.drop(11)?.take(5)?.takeIf { it.length == 5 }.orEmpty(),
                etp = lot.etp.orEmpty(),
                auctionNo = lot.auctionNo,
                lotNo = lot.lotNo,
                caseNo = lot.caseNo,
                debtor = lot.debtor.orEmpty(),
                organizer = lot.organizer.orEmpty(),
                efrsb = lot.efrsb.orEmpty(),
                etpUrl = lot.etpUrl.orEmpty(),
                notes = lot.notes.orEmpty(),
                ppStart = pp?.let { Fmt.amountInput(it.start) }.orEmpty(),
                ppStep = pp?.let { Fmt.numberInput(it.step) }.orEmpty(),
                ppDays = pp?.days?.takeIf { it > 0 }?.toString().orEmpty(),
                ppFrom = pp?.from?.take(10).orEmpty(),
                ppCutoff = pp?.let { Fmt.amountInput(it.cutoff) }.orEmpty(),
                ppCount = pp?.count?.takeIf { it > 0 }?.toString().orEmpty(),
                viewDate = lot.viewDate?.take(10)?.takeIf { it.length == 10 }.orEmpty()
            )
        }
    }
}
