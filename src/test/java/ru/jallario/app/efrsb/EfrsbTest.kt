package ru.jallario.app.efrsb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.app.R
import ru.jallario.app.data.EfLotBrief
import ru.jallario.app.data.EfLotsPage
import ru.jallario.app.data.EfOverview
import ru.jallario.app.data.EfTotals
import ru.jallario.app.data.Res
import ru.jallario.app.ui.screens.EfrsbViewModel
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest
import ru.jallario.stubs.device.Host

/** Job 20: the bankruptcy register — overview, filters, paging, lot card, adding its lots, analogs. */
@RunWith(RobolectricTestRunner::class)
class EfrsbTest : DeviceTest() {
    private fun Device.signIn(email: String, password: String, lot: String) {
        logIn(email, password)
        tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
        waitFor(lot)
        tap(str(R.string.tab_lots))
    }

    private fun efLots(email: String) = Host.server.lotsOf(email).map { it["efrsbLot"].toString() }

    private fun Device.cards() = texts().count { it.startsWith(str(R.string.ef_meta_place, "")) }

    /** Lots tab → register → overview and open lots → a card → "add to my lots" → the new lot opens. */
    @Test
    fun registerLotIsAddedAndOpens() = Device.run {
        signIn("full@club.test", "full-pass-1", "Nissan X-Trail, 2011")
        val before = efLots("full@club.test")
        tap(str(R.string.ef_entry_title))
        waitFor(str(R.string.ef_found, 11))
        tap(str(R.string.ef_view_stats))
        waitFor(str(R.string.ef_st_cats_title))
        tap(str(R.string.ef_view_lots))
        tap("Экскаватор-погрузчик JCB 3CX")
        tap(str(R.string.ef_add))
        waitFor(str(R.string.lot_tab_money))
        assertEquals(listOf("9030") + before, efLots("full@club.test"))
    }

    /** Kind, status and typed search reload the list; a further page appends to it. */
    @Test
    fun filtersReloadAndPagesAppend() = Device.run {
        signIn("full@club.test", "full-pass-1", "Nissan X-Trail, 2011")
        tap(str(R.string.ef_entry_title))
        waitFor(str(R.string.ef_found, 11))
        tap(str(R.string.ef_kind_auc))
        waitFor(str(R.string.ef_found, 5))
        tap(str(R.string.ef_status_result))
        waitFor(str(R.string.ef_found, 8))
        type(str(R.string.ef_search), "nissan")
        waitFor(str(R.string.ef_found, 1))
        type(str(R.string.ef_search), "")
        tap(str(R.string.ef_kind_trade))
        tap(str(R.string.ef_status_all))
        waitFor(str(R.string.ef_found, 32))
        assertEquals(20, cards())
        tap(str(R.string.ef_more))
        waitFor("Lada Granta, 2018")   // the latest deadline, on the second page
        assertEquals(32, cards())
        assertFalse(has(str(R.string.ef_more)))
    }

    /** «Показать ещё» tapped while a typed search waits out its pause asks for no page: the new list comes alone. */
    @Test
    fun moreWaitsForTheTypedSearch() = runTest {
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        val asked = mutableListOf<Pair<String, Int>>()
        val vm = EfrsbViewModel({ Res.Ok(EfOverview(totals = EfTotals(open = 32))) }) { q, offset ->
            asked += q.q to offset
            Res.Ok(EfLotsPage(List(20) { EfLotBrief(id = offset + it + 1L) }, total = 32))
        }
        advanceUntilIdle()
        vm.update(vm.query.copy(q = "lada"), debounce = true)
        vm.more()
        advanceUntilIdle()
        Dispatchers.resetMain()
        assertEquals(listOf("" to 0, "lada" to 0), asked)
    }

    /** A register lot already watched opens the club's lot instead of adding it; its data tab shows the analogs. */
    @Test
    fun linkedLotOpensAndShowsAnalogs() = Device.run {
        signIn("full@club.test", "full-pass-1", "Nissan X-Trail, 2011")
        val before = efLots("full@club.test")
        tap(str(R.string.ef_entry_title))
        tap("JN1TANT31U0000005")
        waitFor(str(R.string.ef_open_mine))
        assertFalse(has(str(R.string.ef_add)))
        tap(str(R.string.ef_open_mine))
        tap(str(R.string.lot_tab_data))
        waitFor(str(R.string.an_criteria, "Nissan X-Trail"))
        waitFor("JN1TANT31U0000001")   // the sold analog in the region
        tap(str(R.string.an_scope_all))
        waitFor(str(R.string.an_closed, 4))
        assertEquals(before, efLots("full@club.test"))
    }

    /** A TRIAL member adds a register lot from the analogs of a lot; the third lot is refused. */
    @Test
    fun trialAddsFromAnalogsThenHitsTheLimit() = Device.run {
        signIn("trial@club.test", "trial-pass-1", "Lada Granta, 2018")
        tap("Lada Granta, 2018")
        tap(str(R.string.lot_tab_data))
        tap("пробег 98 000 км")   // an open analog → its register card
        tap(str(R.string.ef_add))
        waitFor(str(R.string.lot_tab_money))
        assertEquals(listOf("9010", "0"), efLots("trial@club.test"))
        repeat(3) { back() }
        tap(str(R.string.ef_entry_title))
        tap("Экскаватор-погрузчик JCB 3CX")
        tap(str(R.string.ef_add))
        waitFor(str(R.string.ef_add_trial))
        assertEquals(2, Host.server.lotsOf("trial@club.test").size)
    }
}
