package ru.jallario.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.jallario.app.data.CalcSaved
import ru.jallario.app.data.Lot
import ru.jallario.app.data.PpSettings
import ru.jallario.app.data.appJson
import ru.jallario.app.domain.LightReason.*

class LotHealthTest {
    private val now = LocalDateTime.of(2026, 3, 10, 12, 0)

    // PROFIT base, no tax, target 20%: passes while price ≤ 833.33 (the limit price).
    private val passing = CalcSaved(price = 800.0, sale = 1000.0, roiTarget = 20.0)
    private val failing = passing.copy(price = 900.0)

    private fun light(status: String = "STUDY", deadline: String? = "2026-03-20T12:00", calc: CalcSaved? = passing) =
        LotHealth.light(Lot(status = status, deadline = deadline, calc = calc), full = false, now = now)

    @Test
    fun lightFollowsItsPriorityChain() {
        val past = "2026-03-09T12:00"
        assertEquals(
            listOf(
                LightVerdict(DROPPED), LightVerdict(BOUGHT), LightVerdict(LOST), LightVerdict(MISSED), LightVerdict(OVER_LIMIT),
                LightVerdict(DUE_NO_CALC), LightVerdict(DUE_NO_CALC), LightVerdict(NO_CALC), LightVerdict(NO_SALE),
                LightVerdict(NO_DEADLINE), LightVerdict(DUE_SOON, 3), LightVerdict(DUE_SOON, 0), LightVerdict(BID),
                LightVerdict(READY), LightVerdict(READY),
            ),
            listOf(
                // closed statuses outrank a passed deadline, which outranks a failing calc
                light("DROPPED", past), light("WON", past), light("LOST", past), light(deadline = past), light(calc = failing),
                // two days left (three or fewer, or a BID past its deadline) without a calc is red, later only yellow
                light(deadline = "2026-03-12T12:00", calc = null), light("BID", past, calc = null), light(calc = null),
                // a negative target lets a zero-sale calc pass (roi −1 ≥ −2)
                light(calc = CalcSaved(price = 100.0, roiTarget = -200.0)), light(deadline = " "),
                // 2.6 days left rounds to 3; a BID past its deadline shows 0; an unparseable deadline skips DUE_SOON
                light(deadline = "2026-03-13T02:24"), light("BID", past), light("BID"), light(), light(deadline = "x"),
            ),
        )
    }

    @Test
    fun readinessCountsSixItemsAndListsMissingFieldsInOrder() {
        val empty = LotHealth.readiness(Lot(), full = false)
        assertEquals(Readiness(0, 6, ReadyItem.entries.toList(), MissingField.entries.toList()), empty)
        // a complete card without links still counts as filled; a paid deposit closes DEPOSIT
        val card = Lot(deadline = "2026-03-20", startPrice = 1000.0, deposit = 100.0, caseNo = "A40-1",
            etp = "etp", lotNo = "1", calc = passing,
            wallet = appJson.parseToJsonElement("""[{"type":"DEPOSIT"}]"""))
        assertEquals(Readiness(4, 6, listOf(ReadyItem.LINKS, ReadyItem.BID), listOf(MissingField.EFRSB_URL, MissingField.ETP_URL)),
            LotHealth.readiness(card, false))
        // a filed bid closes DEPOSIT and BID; a failing calc leaves PASS open
        val bid = card.copy(status = "BID", wallet = null, efrsb = "https://e", etpUrl = "https://t", calc = failing)
        assertEquals(Readiness(5, 6, listOf(ReadyItem.PASS), emptyList()), LotHealth.readiness(bid, false))
    }

    private fun plan(lot: Lot, day: Int) = LotHealth.plan(lot, false, LocalDate.of(2026, 3, day))

    @Test
    fun planLaddersFromTheLotStartAndAimsAtTheFirstReachableStep() {
        val pp = PpSettings(step = 10.0, from = "2026-03-02T09:00", cutoff = 750.0, count = 4)
        val lot = Lot(auctionType = "PP", startPrice = 1000.0, calc = passing, pp = pp)
        // start 0 → lot start 1000; days 0 → 7; prices 1000, 900, 800, 750; limit 833.33
        val before = plan(lot, 1)!!
        assertEquals(listOf(1000.0, 900.0, 800.0, 750.0), before.steps.map { it.price })
        assertEquals(LocalDate.of(2026, 3, 29), before.steps[3].end)
        assertEquals(1000.0 / 1.2, before.limit, 1e-6)
        // (state, current, goal): while running, earlier steps can't be the goal; no calc, no goal
        assertEquals(
            listOf(Triple(PlanState.BEFORE, -1, 2), Triple(PlanState.ON, 3, 3), Triple(PlanState.AFTER, -1, -1),
                Triple(PlanState.BEFORE, -1, -1)),
            listOf(plan(lot, 1), plan(lot, 24), plan(lot, 30), plan(lot.copy(calc = null), 1))
                .map { Triple(it!!.state, it.current, it.goal) },
        )
        // not PP, one step, no date: no plan
        val bad = listOf(lot.copy(auctionType = "AUCTION"), lot.copy(pp = pp.copy(count = 1)), lot.copy(pp = pp.copy(from = null)))
        assertEquals(listOf(null, null, null), bad.map { plan(it, 10) })
    }
}
