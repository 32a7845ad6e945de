/*
 * Repository tests for a member's lots. They cover refreshAll filling lots, lessons and feed and
 * scheduling reminder alarms. They also cover saveLot with its version check and its outcome for
 * each access level, and saveCalc and setStatus moving a lot's status. Assertions compare repo's
 * flows with the raw JSON the stub server stores, read through serverLot, and with Robolectric's
 * shadow AlarmManager.
 */
package ru.jallario.app.data

import android.app.AlarmManager
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jallario.app.domain.CalcInput
import ru.jallario.stubs.device.Host

/** Jobs 8–12 at the data layer: the lists and the agenda they feed, lot saves, calc and status. */
@RunWith(RobolectricTestRunner::class)
class RepoLotsTest : RepoTest() {
    private val full = "full@club.test"

    /**
     * Returns the server's JSON object for the lot with this id; first throws if the member has no
     * such lot.
     */
    private fun serverLot(email: String, id: Long) = Host.server.lotsOf(email).first { it["id"]!!.jsonPrimitive.long == id }

    @Test
    fun refreshAllLoadsListsAndPlansReminders() = runBlocking {
        signIn(full, "full-pass-1")
        repo.refreshAll()
        assertTrue(repo.lots.value.data!!.map { it.id }.containsAll(listOf(101L, 102L, 103L, 104L)))
        // The member's group and the common lessons from a week back, by start.
        assertEquals(listOf(4L, 1L, 3L, 2L), repo.lessons.value.data!!.map { it.id })
        assertEquals(3, repo.feed.value.data!!.unread)
        // Alarms are inspected through Robolectric shadows. At least one must carry lot_id 101 in
        // its PendingIntent's saved intent.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.getLongExtra("lot_id", 0) == 101L })
    }

    @Test
    fun saveLotNewEditConflictReadOnlyTrialLimit() = runBlocking {
        signIn(full, "full-pass-1")
        assertEquals(SaveOutcome.SAVED, repo.saveLot(Lot(id = 7001, title = "Гараж", startPrice = 300_000.0)))
        // A new lot goes to the head of the list. Its updatedAt must match the server's, because
        // later saves are checked against it.
        val saved = repo.lots.value.data!!.first()
        assertEquals(saved.updatedAt, serverLot(full, 7001)["updatedAt"]!!.jsonPrimitive.content)
        assertEquals(SaveOutcome.SAVED, repo.saveLot(saved.copy(title = "Гараж, 18 м²")))
        assertEquals("Гараж, 18 м²", serverLot(full, 7001)["title"]!!.jsonPrimitive.content)
        // Edited elsewhere meanwhile: this copy's version is stale.
        repo.lots.value = repo.lots.value.copy(repo.lots.value.data!!.map { if (it.id == 7001L) it.copy(updatedAt = saved.updatedAt) else it })
        // The local copy was given the pre-edit updatedAt just above, so this save carries an
        // outdated version. After the refusal, the list holds the server's title, not the refused
        // one.
        assertEquals(SaveOutcome.CONFLICT, repo.saveLot(saved.copy(title = "Гараж 2")))
        assertEquals("Гараж, 18 м²", repo.lots.value.data!!.first { it.id == 7001L }.title)

        signIn("read@club.test", "read-pass-1")
        assertEquals(SaveOutcome.READ_ONLY, repo.saveLot(Lot(id = 7002, title = "Дача")))
        signIn("trial@club.test", "trial-pass-1")
        assertEquals(SaveOutcome.SAVED, repo.saveLot(Lot(id = 7003, title = "Дача")))
        assertEquals(SaveOutcome.TRIAL_LIMIT, repo.saveLot(Lot(id = 7004, title = "Баня")))
        // Two lots after one save: the trial account began with one, and the second add hits the
        // limit.
        assertEquals(2, Host.server.lotsOf("trial@club.test").size)
    }

    @Test
    fun calcPromotesStudyAndStatusChecksFrom() = runBlocking {
        signIn(full, "full-pass-1")
        // A status changed elsewhere meanwhile: the server refuses, the list is read again.
        repo.lots.value = repo.lots.value.copy(repo.lots.value.data!!.map { if (it.id == 102L) it.copy(status = "CALC") else it })
        // Locally, 102 now claims CALC while the server holds APPROVED, so the move to BID is
        // judged from the wrong status.
        assertEquals(SaveOutcome.CONFLICT, repo.setStatus(102, "BID"))
        assertEquals("APPROVED", repo.lots.value.data!!.first { it.id == 102L }.status)

        val input = CalcInput(price = 2_100_000.0, sale = 3_000_000.0, costs = mapOf("repair" to 150_000.0), term = 4.0)
        assertEquals(SaveOutcome.SAVED, repo.saveCalc(103, input))
        val lot = repo.lots.value.data!!.first { it.id == 103L }
        val stored = serverLot(full, 103)
        // saveCalc also moves lot 103 to CALC, both locally and on the server, and the stored
        // calcId matches the local one.
        assertEquals("CALC", lot.status)
        assertEquals("CALC", stored["status"]!!.jsonPrimitive.content)
        assertEquals(stored["calc"]!!.jsonObject["calcId"]!!.jsonPrimitive.long, lot.calc!!.calcId)

        // From CALC, the move to APPROVED is accepted and stored.
        assertEquals(SaveOutcome.SAVED, repo.setStatus(103, "APPROVED"))
        assertEquals("APPROVED", serverLot(full, 103)["status"]!!.jsonPrimitive.content)
    }
}
