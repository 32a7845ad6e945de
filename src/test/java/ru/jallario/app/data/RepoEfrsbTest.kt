/*
 * Repository tests for the register features against the stub server, each signing in as a fixture
 * member first. One case walks through the overview, paged search, a single card and analogs, then
 * checks that a read-level member is forbidden. The other checks what addFromEfrsb reports for an
 * already watched lot, a new lot, a read-only member and a trial member's limit.
 */
package ru.jallario.app.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.stubs.device.Host

/** Job 20 at the data layer: the register's overview, search, card, analogs and adding its lots. */
@RunWith(RobolectricTestRunner::class)
class RepoEfrsbTest : RepoTest() {
    @Test
    fun overviewSearchCardAndAnalogs() = runBlocking {
        signIn("full@club.test", "full-pass-1")
        val totals = (repo.efrsbOverview() as Res.Ok).value.totals
        // There must be at least one open lot and fewer open lots than lots in total.
        assertTrue(totals.open in 1 until totals.lots)
        val page = (repo.efrsbLots(EfQuery(q = "nissan", status = ""), 0) as Res.Ok).value
        assertEquals(5, page.total)
        val second = (repo.efrsbLots(EfQuery(status = ""), 20) as Res.Ok).value
        // Offset 20 returns every remaining item, so the second page is the last one.
        assertEquals(second.total - 20, second.items.size)
        val card = (repo.efrsbLot(9005) as Res.Ok).value
        assertTrue(card.url!!.startsWith("https://"))
        assertEquals(404, (repo.efrsbLot(1) as Res.Err).code)
        val a = (repo.efrsbAnalogs(repo.lots.value.data!!.first { it.id == 101L }, "all", 5) as Res.Ok).value
        assertEquals("Nissan", a.detected.brand)
        assertTrue(a.deals >= 3 && a.price.median != null && a.price.p25!! <= a.price.p75!!)
        assertTrue(a.openLots.none { it.id == 9005L })   // the lot itself is left out

        signIn("read@club.test", "read-pass-1")
        assertEquals(ErrKind.FORBIDDEN, (repo.efrsbOverview() as Res.Err).kind)
    }

    @Test
    fun addFromEfrsbDedupReadOnlyAndTrialLimit() = runBlocking {
        signIn("full@club.test", "full-pass-1")
        val nissan = (repo.efrsbLot(9005) as Res.Ok).value
        val rav4 = (repo.efrsbLot(9006) as Res.Ok).value
        val kia = (repo.efrsbLot(9011) as Res.Ok).value
        val count = Host.server.lotsOf("full@club.test").size
        // An already watched lot reports SAVED with its existing id 101 and adds nothing. The
        // count check after rav4 confirms that only one new lot appeared.
        assertEquals(SaveOutcome.SAVED to 101L, repo.addFromEfrsb(nissan))   // already watched as lot 101
        val (saved, id) = repo.addFromEfrsb(rav4)
        assertEquals(SaveOutcome.SAVED, saved)
        assertEquals(count + 1, Host.server.lotsOf("full@club.test").size)
        assertEquals(9006L, repo.lots.value.data!!.first { it.id == id }.efrsbLot)

        signIn("read@club.test", "read-pass-1")
        // Refused adds return 0 as the id.
        assertEquals(SaveOutcome.READ_ONLY to 0L, repo.addFromEfrsb(rav4))
        signIn("trial@club.test", "trial-pass-1")
        assertEquals(SaveOutcome.SAVED, repo.addFromEfrsb(rav4).first)
        assertEquals(SaveOutcome.TRIAL_LIMIT to 0L, repo.addFromEfrsb(kia))
        // The trial account ends with two lots after one successful add, so it started with one,
        // and the limit stops the next add.
        assertEquals(2, Host.server.lotsOf("trial@club.test").size)
    }
}
