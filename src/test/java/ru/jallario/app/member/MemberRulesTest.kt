package ru.jallario.app.member

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.app.R
import ru.jallario.app.domain.Fmt
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest
import ru.jallario.stubs.device.Host

/** The error paths and access rules of the member screens (feed, materials, support, partner). */
@RunWith(RobolectricTestRunner::class)
class MemberRulesTest : DeviceTest() {
    private val faults get() = Host.server.faults

    @After
    fun clearFaults() = faults.clear()

    /** A failed load shows its kind and retries: the feed and the partner offline, the course list on a server error. */
    @Test
    fun failedLoadsRetry() = Device.run {
        faults["/api/v1/feed"] = 0
        enterAs(FULL, "full-pass-1")
        tap(str(R.string.tab_feed)); waitFor(str(R.string.state_no_connection))
        faults.clear(); tap(str(R.string.action_retry)); waitFor("Одиннадцать заявок")
        faults["/api/v1/course/list"] = 500
        more(R.string.more_materials); waitFor(str(R.string.state_server_error))
        faults.clear(); tap(str(R.string.action_retry)); waitFor("Модуль 5")
        back()
        faults["/api/v1/partner/me"] = 0
        tap(str(R.string.more_partner)); waitFor(str(R.string.state_no_connection))
        faults.clear(); tap(str(R.string.action_retry)); waitFor(str(R.string.partner_status_active))
    }

    /** Errors as each screen receives them: the partner page's fallback, support's send results, a closed material. */
    @Test
    fun serverErrorsShowAsReceived() = Device.run {
        enterAs(FULL, "full-pass-1")
        faults["/api/v1/partner/me"] = 500
        more(R.string.more_partner); waitFor(str(R.string.partner_unavailable))
        assertTrue(has(str(R.string.partner_rate_flow_default)))
        tap(str(R.string.partner_open_web)); opens { "/api/v1/auth/web?t=" in it }
        back()
        tap(str(R.string.more_support))
        type(str(R.string.support_text), "Не открывается запись занятия")
        mapOf(429 to R.string.support_too_many, 500 to R.string.err_server, 0 to R.string.err_network).forEach { (status, shows) ->
            faults["/api/v1/support"] = status
            tap(str(R.string.support_send)); waitFor(str(shows))
        }
        back()
        faults["/api/v1/course/item"] = 403
        tap(str(R.string.more_materials)); tap("Ц1, Ц2, Ц3 и рентабельность")
        waitFor(str(R.string.mat_expired))
    }

    /** Access ended: the course is marked so and its items do not open; no partner record: the terms only. */
    @Test
    fun expiredMemberCannotOpenMaterials() = Device.run {
        enterAs("late@club.test", "late-pass-1")
        more(R.string.more_materials); waitFor(str(R.string.mat_expired))
        val opens = { Host.server.requests.count { "/course/item" in it } }
        val before = opens()
        tap("Ц1, Ц2, Ц3 и рентабельность"); pause(500)
        assertEquals(before, opens())
        back()
        tap(str(R.string.more_partner)); waitFor(str(R.string.partner_closed))
        assertTrue(has(str(R.string.partner_payout_rule_value, Fmt.rub(5000.0))))
    }
}
