package ru.jallario.app.guest

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.app.R
import ru.jallario.app.member.until
import ru.jallario.app.ui.screens.ShowcaseContent
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest
import ru.jallario.stubs.device.Host

/** Jobs 3–7, 22, 23 (PLAN.md section 5) through MainActivity on the device; each test its own account. */
@RunWith(RobolectricTestRunner::class)
class GuestTest : DeviceTest() {
    /** Job 3: the start screen's login and guest choices (its demo choice: [demoShowsDemoLotsWithoutServerAndLeaves]). */
    @Test
    fun startScreenOpensLoginAndShowcase() = Device.run {
        tap(str(R.string.start_login))
        waitFor(str(R.string.login_captcha_answer))
        back()
        tap(str(R.string.start_guest))
        waitFor(str(R.string.show_hero))
    }

    /** Job 4: a failed load of the site lots, retry, then a deal card. */
    @Test
    fun showcaseRetriesSiteLotsAndOpensDeal() {
        val gate = Gate(Host.server.base.substringAfterLast(':').toInt())
        System.setProperty("jallario.api", gate.base)
        Device.restart()
        System.setProperty("jallario.api", Host.server.base)
        Device.run {
            tap(str(R.string.start_guest))
            waitFor(str(R.string.state_no_connection))
            gate.open = true
            tap(str(R.string.action_retry))
            waitFor("Toyota RAV4, 2016")
            tap(ShowcaseContent.deals[0].title)
            waitFor(str(R.string.deal_profit))
            waitFor(ShowcaseContent.deals[0].profit)
        }
    }

    /** Job 5: a field error, a sent lead, then a trial whose credentials enter the club. */
    @Test
    fun leadIsSentAndTrialEntersClub() = Device.run {
        tap(str(R.string.start_guest))
        waitFor("Toyota RAV4, 2016")   // the lots above are in, so the page no longer shifts under a tap
        tap(str(R.string.show_buy_action))
        tap(str(R.string.lead_submit))
        waitFor(str(R.string.lead_err_name))
        type(str(R.string.lead_name), "Иван")
        type(str(R.string.lead_contact), "+7 900 123-45-67")
        tap(str(R.string.lead_consent))
        tap(str(R.string.lead_submit))
        waitFor(str(R.string.lead_sent_title))
        tap(str(R.string.lead_to_showcase))
        tap(str(R.string.show_trial))
        type(str(R.string.lead_name), "Пётр")
        type(str(R.string.lead_contact), "@petr_test")
        type(str(R.string.lead_email), "new@club.test")
        tap(str(R.string.lead_consent))
        tap(str(R.string.lead_submit_trial))
        waitFor(str(R.string.trial_open_title))
        assertTrue(has("new@club.test"))
        assertEquals(2, Host.server.leads().size)
        tap(str(R.string.trial_enter))
        waitFor(str(R.string.tab_lots))
        assertEquals(1, Host.server.sessionsOf("new@club.test"))
    }

    /** Job 6: a wrong password, a fresh captcha after it, the TOTP stage; then a forced new password. */
    @Test
    fun loginShowsErrorThenTotpThenNewPassword() = Device.run {
        val captchas = { Host.server.requests.count { it.startsWith("GET /api/captcha.php") } }
        val before = captchas()
        logIn("totp@club.test", "wrong-pass")
        waitFor(str(R.string.login_err_bad))
        repeat(50) { if (captchas() < before + 2) pause(100) }
        assertEquals(before + 2, captchas())
        logIn("totp@club.test", "totp-pass-1")
        type(str(R.string.login_totp), Host.server.totpCode("totp@club.test"))
        tap(str(R.string.login_submit))
        until { alarms().isNotEmpty() }   // each login plans the reminders, with no refresh
        tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
        tap(str(R.string.tab_more))
        tap(str(R.string.more_logout))
        until { alarms().isEmpty() }
        logIn("change@club.test", "temp-pass-1")
        type(str(R.string.login_new_password), "new-pass-12")
        tap(str(R.string.login_submit))
        waitFor(str(R.string.tab_lots))
        until { alarms().isNotEmpty() }
    }

    /** Jobs 3 and 7: the demo from the start screen shows the demo lots with no server call; leaving it. */
    @Test
    fun demoShowsDemoLotsWithoutServerAndLeaves() = Device.run {
        val before = Host.server.requests.size
        tap(str(R.string.start_demo))
        waitFor("Nissan X-Trail")
        assertEquals(before, Host.server.requests.size)
        tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
        tap(str(R.string.tab_more))
        tap(str(R.string.more_exit_demo))
        waitFor(str(R.string.show_hero))
    }

    /** Job 22: a 401 mid-session (here on opening the materials) → the toast and the guest showcase. */
    @Test
    fun expiredSessionReturnsToGuest() = Device.run {
        logIn("read@club.test", "read-pass-1")
        tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
        Host.server.endSessions("read@club.test")
        tap(str(R.string.tab_more))
        tap(str(R.string.more_materials))
        waitFor(str(R.string.show_hero))
        assertEquals(str(R.string.session_expired), lastToast())
    }

    /** Job 23: logout from More → guest, and the server's session is ended. */
    @Test
    fun logoutEndsServerSession() = Device.run {
        logIn("trial@club.test", "trial-pass-1")
        until { alarms().isNotEmpty() }
        tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
        assertEquals(1, Host.server.sessionsOf("trial@club.test"))
        tap(str(R.string.tab_more))
        tap(str(R.string.more_logout))
        waitFor(str(R.string.show_hero))
        assertEquals(0, Host.server.sessionsOf("trial@club.test"))
    }

    /** A TCP gate before the server: while shut it drops each connection, as a dead network does. */
    private class Gate(target: Int) {
        @Volatile var open = false
        private val socket = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val base = "https://127.0.0.1:${socket.localPort}"

        init {
            thread(isDaemon = true) {
                while (true) {
                    val a = socket.accept()
                    if (!open) { a.close(); continue }
                    val b = Socket("127.0.0.1", target)
                    thread(isDaemon = true) { runCatching { a.getInputStream().copyTo(b.getOutputStream()) }; b.close() }
                    thread(isDaemon = true) { runCatching { b.getInputStream().copyTo(a.getOutputStream()) }; a.close() }
                }
            }
        }
    }
}
