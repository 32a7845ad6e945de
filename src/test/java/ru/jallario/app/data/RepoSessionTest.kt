/*
 * Drives the app's repository through sign-in flows against the test server that Host.server
 * exposes, and checks each call's outcome together with the auth, lots and events flows it leaves
 * behind. Each test first waits for auth to leave Checking, so the start-up check has settled
 * before any login call. Server-side counts such as requests, sessionsOf and leads show effects
 * that the repository itself does not report. The offline and demo tests call Device.restart, so a
 * fresh start has to rebuild its state from what the previous session stored.
 */
package ru.jallario.app.data

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.app.domain.Times
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.Host

/** Jobs 5, 6, 7, 22, 23 at the data layer: login stages, trial, offline and demo starts, logout, expiry. */
@RunWith(RobolectricTestRunner::class)
class RepoSessionTest : RepoTest() {
    /**
     * The account used by the password and captcha case, the offline start and the logout case.
     */
    private val full = "full@club.test"

    @Test
    fun loginErrorsCaptchaTotpAndNewPassword() = runBlocking {
        repo.auth.await { it != Auth.Checking }
        assertEquals(LoginOutcome.Failed("bad_credentials", ErrKind.CLIENT, true), repo.login(full, "wrong", ""))
        // After a failure the right password alone is not enough: the captcha's code is.
        assertEquals(LoginOutcome.Failed("captcha_required", ErrKind.CLIENT, true), repo.login(full, "full-pass-1", ""))
        assertNotNull(repo.captcha())
        // Host.server.lastCaptcha() gives the code of the captcha just issued, so the test answers
        // it as a user would; Success(false) here contrasts with Success(true) for the
        // forced-change account below.
        assertEquals(LoginOutcome.Success(false), repo.login(full, "full-pass-1", Host.server.lastCaptcha()!!))
        assertEquals("Иван Полный", (repo.auth.value as Auth.Member).user.name)

        assertEquals(LoginOutcome.NeedTotp, repo.login("totp@club.test", "totp-pass-1", ""))
        val code = Host.server.totpCode("totp@club.test")
        // Adding half the range modulo 1 000 000 always gives a different six-digit code, for
        // example 500123 becomes 1 000 123 mod 1 000 000 = 123, padded back to 000123.
        val wrong = ((code.toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        assertEquals(LoginOutcome.Failed("bad_code", ErrKind.CLIENT, false), repo.loginTotp(wrong))
        assertEquals(LoginOutcome.Success(false), repo.loginTotp(code))
        assertEquals("Олег Двухфакторный", (repo.auth.value as Auth.Member).user.name)

        // A forced change keeps the user out until the new password is set.
        assertEquals(LoginOutcome.Success(true), repo.login("change@club.test", "temp-pass-1", ""))
        // After Success(true) auth still holds the previous member, so the new account is entered
        // only once setPassword succeeds.
        assertEquals("Олег Двухфакторный", (repo.auth.value as Auth.Member).user.name)
        assertEquals("too_short", (repo.setPassword("short") as Res.Err).error)
        assertTrue(repo.setPassword("new-pass-123") is Res.Ok)
        assertEquals("Нина Новичок", (repo.auth.value as Auth.Member).user.name)
        assertNull(repo.lots.value.error)
    }

    @Test
    fun leadSentAndTrialStartedThenEntered() = runBlocking {
        repo.auth.await { it != Auth.Checking }
        // A name of a single space counts as empty, so this lead is refused with the code empty.
        assertEquals(LeadOutcome.Failed(ErrKind.CLIENT, "empty"), repo.sendLead(LeadForm("podbor", " ", "", "", "", 5)))
        assertEquals(LeadOutcome.Sent, repo.sendLead(LeadForm("podbor", "Иван", "+79000000000", "", "Ищу авто", 30)))
        // The outcome carries the email trimmed and lower-cased, and a trial that ends seven days
        // after today in Moscow time.
        val t = repo.sendLead(LeadForm("trial", "Мария", "+79000000001", " Maria@Club.test", "", 40)) as LeadOutcome.TrialStarted
        assertEquals("maria@club.test", t.email)
        assertEquals(Times.todayMsk().plusDays(7).toString(), t.until)
        // Only the two accepted leads reach the server, in order, and the trial lead is stored
        // under a need value of its own rather than trial.
        assertEquals(listOf("podbor", "obuchenie"), Host.server.leads().map { it["need"]!!.jsonPrimitive.content })

        repo.enterAfterTrial()
        // enterAfterTrial makes the new account the member, with accessLevel TRIAL and an empty
        // lot list.
        assertEquals("TRIAL", (repo.auth.await { it is Auth.Member } as Auth.Member).user.accessLevel)
        assertEquals(emptyList<Lot>(), repo.lots.await { it.data != null }.data)
        // The credentials shown are the ones the server now takes.
        assertEquals(LoginOutcome.Success(false), repo.login(t.email, t.password, ""))
    }

    @Test
    fun offlineStartShowsCachedUserAndLots() = runBlocking {
        signIn(full, "full-pass-1")
        // The API base comes from the jallario.api system property; port 1 on localhost refuses
        // connections, and the finally block puts the old value back so later tests reach the
        // server.
        val base = System.getProperty("jallario.api")
        try {
            System.setProperty("jallario.api", "https://127.0.0.1:1")
            Device.restart()
            val m = repo.auth.await { it != Auth.Checking } as Auth.Member
            assertTrue(m.offline)
            assertEquals("Иван Полный", m.user.name)
            // The test waits for loading to finish: the cached lots, including lot 101, come back
            // alongside a NETWORK error.
            val lots = repo.lots.await { it.data != null && !it.loading }
            assertEquals(ErrKind.NETWORK, lots.error)
            assertTrue(lots.data!!.any { it.id == 101L })
        } finally {
            System.setProperty("jallario.api", base)
        }
    }

    @Test
    fun demoMakesNoRequests() = runBlocking {
        repo.auth.await { it != Auth.Checking }
        // The server's request count before the demo; the last check shows that saving, the
        // overview, the partner refresh, the restart and the logout sent nothing.
        val before = Host.server.requests.size
        repo.enterDemo()
        val lots = repo.lots.await { it.data != null }.data!!
        assertTrue((repo.auth.value as Auth.Member).demo)
        assertEquals(SaveOutcome.SAVED, repo.setStatus(lots[0].id, "DROPPED"))
        assertTrue(repo.efrsbOverview() is Res.Ok)
        repo.refreshPartner()
        assertNotNull(repo.partner.value.data)
        Device.restart()   // a restart stays in the demo
        assertTrue((repo.auth.await { it != Auth.Checking } as Auth.Member).demo)
        repo.logout()
        repo.auth.await { it == Auth.Guest }
        assertEquals(before, Host.server.requests.size)
    }

    @Test
    fun logoutAndExpiredSessionReturnToGuest() = runBlocking {
        signIn(full, "full-pass-1")
        // This count lets the test show that logout ends exactly one server session.
        val live = Host.server.sessionsOf(full)
        repo.logout()
        repo.auth.await { it == Auth.Guest }
        assertEquals(live - 1, Host.server.sessionsOf(full))
        assertNull(repo.lots.value.data)

        signIn(full, "full-pass-1")
        // The app stays signed in while the server no longer has its sessions.
        Host.server.endSessions(full)
        // UNDISPATCHED starts collecting before refreshAll runs, so the SESSION_EXPIRED event it
        // emits is not missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { repo.events.first() }
        repo.refreshAll()
        assertEquals(UiEvent.SESSION_EXPIRED, withTimeout(5_000) { event.await() })
        assertEquals(Auth.Guest, repo.auth.value)
        // Expiry also removes the cached user that the offline start relies on.
        assertNull(app.container.prefs.cachedUser())
    }
}
