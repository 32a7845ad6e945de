/*
 * Drives the app as the full member through the dashboard, lots list, lot card, editor, calendar
 * and launch intents, checking both the screen and the server's stored lots. Each test first calls
 * enter, which logs in and dismisses the notification sheet, so later taps land on the member
 * tabs. Server-side checks read Host.server through lot, str and calc, which take JSON values as
 * their content strings.
 */
package ru.jallario.app.lots

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.app.R
import ru.jallario.app.domain.Fmt
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest
import ru.jallario.stubs.device.Host

/** Jobs 8-12 and 2 for a FULL member with register access. */
@RunWith(RobolectricTestRunner::class)
class MemberLotsTest : DeviceTest() {
    /**
     * Every test logs in with this email and "full-pass-1".
     */
    private val full = "full@club.test"

    /** Job 8: lots with lights, deadlines, ladder, lessons, unread posts; refresh; every jump. */
    @Test
    fun dashboardShowsAndJumps() = Device.run {
        enter(full, "full-pass-1")
        waitFor(str(R.string.light_over_limit))
        listOf(str(R.string.ladder_title), "Живой разбор лотов", "Одиннадцать заявок").forEach { assertTrue(it, has(it)) }
        // One tap of the retry icon must re-request all three paths, or refreshes fails after its
        // 15 s of polling.
        refreshes("/api/v1/state", "/api/v1/lessons", "/api/v1/feed")
        // The ladder card opens on tab 1, marked by pp_note; a deadline opens on tab 0, marked by
        // calc_max_label at the next check.
        tap("Nissan X-Trail, 2011", 1) // the ladder card: tab 1
        waitFor(str(R.string.pp_note)); back()
        tap("Citroën C3, 2005") // a deadline: tab 0
        waitFor(str(R.string.calc_max_label)); back()
        // These jumps leave a tab screen, so the test returns through the dashboard tab, not
        // back().
        tap(str(R.string.dash_all_dates)); waitFor(str(R.string.cal_note)); tap(str(R.string.tab_dash))
        tap(str(R.string.hero_all)); waitFor(str(R.string.ef_entry_title)); tap(str(R.string.tab_dash))
        tap("Одиннадцать заявок"); waitFor(str(R.string.post_title)); back()
        tapIcon(str(R.string.notif_title)); waitFor(str(R.string.notif_title))
    }

    /** Job 9: live lots and the archive, refresh, the register entry, add opens the editor. */
    @Test
    fun lotsListFiltersRefreshesAndAdds() = Device.run {
        enter(full, "full-pass-1")
        tap(str(R.string.tab_lots))
        waitFor("Квартира 38 м², Псков")
        // Archived lots stay hidden until the archive filter is chosen.
        assertFalse(has("Renault Logan"))
        tap(str(R.string.filter_archive)); waitFor("Renault Logan")
        refreshes("/api/v1/state")
        tap(str(R.string.ef_entry_title))
        // The register entry has no screen text to wait for, so the test polls the server log for
        // the overview request.
        until { Host.server.requests.any { it.startsWith("GET /api/v1/efrsb/overview") } }
        back()
        tap(str(R.string.lots_add)); waitFor(str(R.string.edit_title_new))
    }

    /** Job 10: live calc, save (STUDY becomes CALC), cancel, status menu, money and data tabs, lead. */
    @Test
    fun lotCardCalculatesSavesAndChangesStatus() = Device.run {
        val title = "Квартира 38 м², Псков"
        enter(full, "full-pass-1")
        tap(str(R.string.tab_lots)); tap(title)
        waitFor(str(R.string.calc_fill_sale))
        // A lot without a sale price shows the fill prompt and not the full note.
        assertFalse(has(str(R.string.calc_full_note)))
        type(str(R.string.calc_price), "1800000")
        type(str(R.string.calc_sale), "2600000")
        waitFor(str(R.string.stress_title))
        assertFalse(has(str(R.string.calc_fill_sale)))
        tap(str(R.string.calc_save)); waitFor(str(R.string.calc_saved))
        // The server stores the price as a double, so its content reads "1800000.0", not
        // "1800000".
        assertEquals("CALC", lot(full, title).str("status"))
        assertEquals("1800000.0", lot(full, title).calc("price"))
        val chip = str(R.string.status_change_chip, str(R.string.status_calc))
        waitFor(chip)
        type(str(R.string.calc_sale), "2700000"); tap(str(R.string.calc_reset))
        // Reset drops the typed 2700000 and shows the saved 2600000 again, matched as the
        // bracketed Fmt.int text.
        assertTrue("[${Fmt.int(2_600_000)}]" in texts())
        tap(chip); tap(str(R.string.status_approved))
        waitFor(str(R.string.status_saved))
        assertEquals("APPROVED", lot(full, title).str("status"))
        tap(str(R.string.lot_tab_money)); waitFor(str(R.string.money_deposit)); assertTrue(has(Fmt.rub(430_000.0)))
        tap(str(R.string.lot_tab_data))
        waitFor(str(R.string.ready_fields, "")); waitFor(str(R.string.an_title))
        tap(str(R.string.data_order)); waitFor("Лот: $title")
    }

    /** Job 11: a new lot keeps its client id and its card opens; an edit keeps status and calc. */
    @Test
    fun editorCreatesAndEditsLots() = Device.run {
        val title = "Гараж 18 м², Псков"
        enter(full, "full-pass-1")
        tap(str(R.string.tab_lots)); tap(str(R.string.lots_add))
        type(str(R.string.edit_name), title)
        tap(str(R.string.edit_save))
        waitFor(str(R.string.calc_max_label)); assertTrue(has(title))
        // The id must be above 1_600_000_000_000, so a small server-side counter would fail this
        // check.
        assertTrue(lot(full, title).str("id").toLong() > 1_600_000_000_000)
        back(); tap("Citroën C3, 2005"); tap(str(R.string.lot_tab_data)); tap(str(R.string.edit_title))
        type(str(R.string.edit_note), "Проверить ПТС")
        tap(str(R.string.edit_save))
        waitFor(str(R.string.status_change_chip, str(R.string.status_approved)))
        val saved = lot(full, "Citroën C3, 2005")
        // An edit made from the data tab must keep status APPROVED and calcId 502.
        assertEquals(listOf("Проверить ПТС", "APPROVED", "502"), listOf(saved.str("notes"), saved.str("status"), saved.calc("calcId")))
    }

    /** Job 12: the agenda by day; a period opens the lot on tab 1, a deadline on tab 0; refresh. */
    @Test
    fun calendarOpensLots() = Device.run {
        enter(full, "full-pass-1")
        tap(str(R.string.tab_calendar)); waitFor("Живой разбор лотов")
        refreshes("/api/v1/state", "/api/v1/lessons")
        tap(str(R.string.cal_period_title, 2, "Nissan X-Trail, 2011")); waitFor(str(R.string.pp_note)); back()
        tap(str(R.string.cal_deadline_title, "Citroën C3, 2005")); waitFor(str(R.string.calc_max_label))
    }

    /** Job 2: lot_id at start and while running opens the card on tab 1, once. */
    @Test
    fun intentOpensLotOnce() {
        // The first run only logs in; the run after restart starts already signed in.
        Device.run { enter(full, "full-pass-1"); waitFor("Nissan") }
        Device.restart()
        // lot_id 102 at launch opens the Citroën card on tab 1.
        Device.run(Intent().putExtra("lot_id", 102L)) {
            waitFor(str(R.string.pp_note)); assertTrue(has("Citroën C3, 2005"))
            // After back, the 500 ms pause lets a second handling of the launch intent show up;
            // pp_note must stay absent.
            back(); waitFor(str(R.string.ladder_title)); pause(500)
            assertFalse(has(str(R.string.pp_note)))
            // While running, a new intent with lot_id 101 must open the Nissan card.
            newIntent(Intent().putExtra("lot_id", 101L))
            waitFor(str(R.string.pp_note)); assertTrue(has("Nissan X-Trail, 2011"))
        }
    }
}
