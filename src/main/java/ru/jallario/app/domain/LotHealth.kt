package ru.jallario.app.domain

import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.roundToInt
import ru.jallario.app.data.Lot
import ru.jallario.app.data.hasDepositPaid

/**
 * Чистые функции здоровья лота: светофор, недостающие поля, готовность, ПП-план,
 * ближайшие дедлайны.
 */
object LotHealth {

    /**
     * BID is absent here, so a lot with a filed bid still counts as live.
     */
    private val CLOSED = setOf("WON", "LOST", "DROPPED")
    private val BID_DONE = setOf("BID", "WON", "LOST")

    /** ПП = публичное предложение, открытое или закрытое. */
    fun isPublicOffer(lot: Lot): Boolean = lot.auctionType == "PP" || lot.auctionType == "PP_CLOSED"

    /** По статусу лот ещё «идёт» (не выигран/не проигран/не брошен). */
    fun isLive(lot: Lot): Boolean = lot.status !in CLOSED

    /** Дней до дедлайна (см. Times.parseLocal); null — дедлайна нет или он не разобран. */
    fun daysLeft(lot: Lot, now: LocalDateTime): Double? {
        val dl = Times.parseLocal(lot.deadline) ?: return null
        // Fractional days, negative once the deadline has passed: 36 hours left gives 2160 / 1440
        // = 1.5.
        return Duration.between(now, dl).toMinutes() / 1440.0
    }

    /** Считали ли расчёт вообще. */
    private fun hasCalc(lot: Lot): Boolean = lot.calc != null

    /** Прошёл ли лот экономику по сохранённому расчёту. */
    private fun pass(lot: Lot, full: Boolean): Boolean {
        val input = CalcInput.from(lot.calc)
        return lot.calc != null && Calc.compute(input, full).pass
    }

    /**
     * Лимит-цена (потолок ставки) по Calc.compute. Незаполненный ввод или
     * неположительный результат → 0.0. По умолчанию — расчёт, сохранённый в лоте.
     */
    fun limitPrice(lot: Lot, full: Boolean, input: CalcInput = CalcInput.from(lot.calc)): Double {
        if (!input.isFilled) return 0.0
        val m = Calc.compute(input, full).maxPrice
        return if (m > 0) m else 0.0
    }

    /**
     * Светофор — единственное решение для лота. Приоритет: закрытые статусы → упущено →
     * выше лимита → срочно без расчёта → нет расчёта → нет цены продажи → нет дедлайна →
     * скоро → подана заявка → готов.
     */
    fun light(lot: Lot, full: Boolean, now: LocalDateTime): LightVerdict {
        val d = daysLeft(lot, now)
        val calc = hasCalc(lot)
        return when {
            // Closed statuses are checked first, so a passed deadline never overrides them.
            lot.status == "DROPPED" -> LightVerdict(LightReason.DROPPED)
            lot.status == "WON" -> LightVerdict(LightReason.BOUGHT)
            lot.status == "LOST" -> LightVerdict(LightReason.LOST)
            // дедлайн прошёл, а заявка не подана — упущено;
            // BID — заявка уже подана, это не «упущено»
            d != null && d < 0 && lot.status != "BID" -> LightVerdict(LightReason.MISSED)
            // посчитали и не прошли
            calc && !pass(lot, full) -> LightVerdict(LightReason.OVER_LIMIT)
            // Three days or fewer left, including a passed deadline on a BID lot, outranks the
            // plain NO_CALC verdict below.
            d != null && d <= 3 && !calc -> LightVerdict(LightReason.DUE_NO_CALC)
            !calc -> LightVerdict(LightReason.NO_CALC)
            (lot.calc?.sale ?: 0.0) <= 0.0 -> LightVerdict(LightReason.NO_SALE)
            // A non-blank deadline that fails to parse leaves d null, so the lot skips DUE_SOON
            // and ends as BID or READY.
            lot.deadline.isNullOrBlank() -> LightVerdict(LightReason.NO_DEADLINE)
            // BID lots past their deadline get through the MISSED check, so d can be negative
            // here; rounding 2.6 gives 3, and negative values become 0.
            d != null && d <= 3 -> LightVerdict(LightReason.DUE_SOON, d.roundToInt().coerceAtLeast(0))
            lot.status == "BID" -> LightVerdict(LightReason.BID)
            else -> LightVerdict(LightReason.READY)
        }
    }

    /** Чего не хватает до полноты карточки лота. */
    fun missingFields(lot: Lot): List<MissingField> = buildList {
        if (lot.deadline.isNullOrBlank()) add(MissingField.DEADLINE)
        if (lot.startPrice <= 0) add(MissingField.START_PRICE)
        if (lot.deposit <= 0) add(MissingField.DEPOSIT)
        if (lot.caseNo.isBlank()) add(MissingField.CASE_NO)
        if (lot.etp.isNullOrBlank()) add(MissingField.ETP)
        if (lot.lotNo.isBlank()) add(MissingField.LOT_NO)
        if (lot.efrsb.isNullOrBlank()) add(MissingField.EFRSB_URL)
        if (lot.etpUrl.isNullOrBlank()) add(MissingField.ETP_URL)
    }

    /**
     * «Готовность к сделке» — прогресс ready/total и список невыполненных пунктов.
     * Карточка считается заполненной, если не хватает только ссылок.
     */
    fun readiness(lot: Lot, full: Boolean): Readiness {
        val missing = missingFields(lot)
        val bidDone = lot.status in BID_DONE
        val items: List<Pair<ReadyItem, Boolean>> = listOf(
            ReadyItem.CARD to missing.all { it == MissingField.EFRSB_URL || it == MissingField.ETP_URL },
            ReadyItem.CALC to hasCalc(lot),
            ReadyItem.PASS to pass(lot, full),
            ReadyItem.LINKS to (MissingField.EFRSB_URL !in missing && MissingField.ETP_URL !in missing),
            // после подачи заявки или при оплаченном задатке пункт закрыт
            ReadyItem.DEPOSIT to (bidDone || lot.hasDepositPaid()),
            ReadyItem.BID to bidDone,
        )
        // total is always 6.
        return Readiness(
            done = items.count { it.second },
            all = items.size,
            missing = items.filter { !it.second }.map { it.first },
            fields = missing,
        )
    }

    /**
     * ПП-план: до 24 ступеней по [PpSettings.days] дней (по умолчанию 7), цена ступени
     * index = max(cutoff, start·(1 − step/100·index)); [PpPlan.goal] — первая ступень
     * не дороже лимит-цены (при идущем плане — не раньше текущей), иначе −1.
     * null — лот не ПП или параметров плана недостаточно.
     */
    fun plan(
        lot: Lot,
        full: Boolean,
        today: LocalDate,
        input: CalcInput = CalcInput.from(lot.calc),
    ): PpPlan? {
        if (!isPublicOffer(lot)) return null
        val pp = lot.pp ?: return null
        // стартовая цена ПП; не задана — стартовая цена лота
        val start = if (pp.start > 0) pp.start else lot.startPrice
        // At most 24 steps; fewer than 2 makes the plan invalid below.
        val n = pp.count.coerceIn(0, 24)
        // Only the first 10 characters (yyyy-MM-dd) are parsed, so any time suffix is ignored; an
        // unparseable date yields no plan.
        val from = pp.from?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        if (start <= 0 || n < 2 || pp.step <= 0 || from == null) return null
        val cut = pp.cutoff
        val len = if (pp.days > 0) pp.days else 7
        val steps = (0 until n).map { idx ->
            val s = from.plusDays(idx.toLong() * len)
            // step — в процентах; цена не опускается ниже cutoff
            val raw = start * (1 - pp.step / 100.0 * idx)
            val price = maxOf(cut, raw)
            // Steps run back to back: each covers len days inclusive, from + len·idx through len −
            // 1 days later.
            LadderStep(idx, price, s, s.plusDays((len - 1).toLong()))
        }
        // Steps leave no gaps, so −1 means today is before the first step or after the last.
        val cur = steps.indexOfFirst { !today.isBefore(it.start) && !today.isAfter(it.end) }
        val state = when {
            cur >= 0 -> PlanState.ON
            // steps is never empty here because n ≥ 2.
            today.isBefore(steps.first().start) -> PlanState.BEFORE
            else -> PlanState.AFTER
        }
        val limit = limitPrice(lot, full, input)
        // While the plan is running, steps before the current one are already over and cannot be
        // the goal.
        val goal = if (limit > 0 && state != PlanState.AFTER)
            steps.indexOfFirst { it.price <= limit && (state != PlanState.ON || it.index >= cur) }
        else -1
        return PpPlan(steps, cur, state, limit, goal, start, cut)
    }

    /**
     * Лучшая лестница среди живых ПП-лотов с незавершённым планом: сначала лоты с
     * достижимой ступенью, затем по более раннему старту этой ступени; ничего — null.
     */
    fun bestLadder(lots: List<Lot>, full: Boolean, today: LocalDate): Pair<Lot, PpPlan>? =
        lots.filter { isLive(it) }.mapNotNull { l -> plan(l, full, today)?.let { l to it } }
            .filter { it.second.state != PlanState.AFTER }
            .sortedWith(
                compareByDescending<Pair<Lot, PpPlan>> { it.second.goal >= 0 }
                    .thenBy { it.second.steps.getOrNull(it.second.goal)?.start ?: LocalDate.MAX },
            ).firstOrNull()

    /** Живые лоты с неистёкшим дедлайном, по возрастанию оставшихся дней. */
    fun upcomingDeadlines(lots: List<Lot>, now: LocalDateTime): List<Pair<Lot, Double>> =
        lots.filter { isLive(it) }
            .mapNotNull { l -> daysLeft(l, now)?.takeIf { it >= 0 }?.let { l to it } }
            .sortedBy { it.second }
}
