/*
 * Robolectric tests of what App.onCreate sets up and of the reminder path: the container's
 * reminders object turns lots and lessons into AlarmManager alarms, a fired alarm posts a
 * notification that opens MainActivity on its lot, and SyncJobService's periodic job fetches fresh
 * data and plans again. The expected alarms come from calling Agenda.build and
 * ReminderPlanner.plan on the same input. Both sides are then reduced to (trigger millis, lot id)
 * pairs and compared. DeviceTest starts a fresh server for the class; after each test it ends the
 * App's container and clears the preferences store, so every test starts as a guest with default
 * settings.
 */
package ru.jallario.app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.os.Looper
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.jallario.app.App
import ru.jallario.app.MainActivity
import ru.jallario.app.R
import ru.jallario.app.data.Auth
import ru.jallario.app.data.Demo
import ru.jallario.app.data.LoginOutcome
import ru.jallario.app.data.Lot
import ru.jallario.app.domain.Agenda
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.ReminderPlanner
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.domain.Times
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.Host
import ru.jallario.stubs.device.DeviceTest

/** Jobs 1 and 21: what App.onCreate sets up, the reminder alarms, their notifications and the periodic sync. */
@RunWith(RobolectricTestRunner::class)
class ReminderTest : DeviceTest() {
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val repo get() = app.container.repository
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Demo lots (deadline, viewing, public offers), three more deadlines on one day (more than three a day) and a viewing. */
    private val day = Times.todayMsk().plusDays(5)
    /**
     * Lots 11 to 13 share one deadline at 12:00 on the same day, which gives that day more
     * reminders than the three per day the reschedule test expects to see.
     */
    private val lots = Demo.lots() + (11L..13L).map { Lot(it, "Лот $it", deadline = "${day}T12:00") } + Lot(14, "Лот 14", viewDate = "${day.plusDays(3)}")
    private val lessons = Demo.lessons()

    /**
     * Lesson alarms carry no lot_id extra and map to -1; the pairs are sorted by time, so equality
     * with planned() also depends on the order that plan returns.
     */
    private fun alarmsSet() = alarms.map { it.triggerAtMs to shadowOf(it.operation).savedIntent.getLongExtra("lot_id", -1) }.sortedBy { it.first }

    private suspend fun planned(s: ReminderSettings): List<Pair<Long, Long>> {
        val now = Times.nowMsk()
        // Items without a lot id become -1, the same default that alarmsSet uses.
        return ReminderPlanner.plan(Agenda.build(lots, lessons, true, now), s, now).map { Times.toEpochMillis(it.fireAt) to (it.item.lotId ?: -1) }
    }

    private suspend fun signIn() {
        // Login starts only after auth has left Checking, which means the stored session has been
        // looked at.
        withTimeout(15_000) { repo.auth.first { it != Auth.Checking } }
        assertEquals(LoginOutcome.Success(false), repo.login("full@club.test", "full-pass-1", ""))
    }

    @Test
    fun onCreateMakesChannelJobAndRestoresSession() = runBlocking {
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(ReminderScheduler.CHANNEL))
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(SyncJobService::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)
        assertEquals(Auth.Guest, withTimeout(15_000) { repo.auth.first { it != Auth.Checking } })
        signIn()
        // restart cancels the old container's scope and calls App.onCreate again, so the member
        // below can only come from the stored session.
        Device.restart()   // a restart with the stored session
        val m = withTimeout(15_000) { repo.auth.first { it != Auth.Checking } } as Auth.Member
        assertEquals("Иван Полный", m.user.name)
        assertFalse(m.offline)
    }

    @Test
    fun rescheduleSetsPlannedAlarmsAndReplacesThem() = runBlocking {
        val reminders = app.container.reminders
        reminders.reschedule(lots, lessons, true)
        val all = planned(ReminderSettings())
        assertEquals(all, alarmsSet())
        // Alarm times are grouped by date at UTC+3, and the busiest day must hold exactly three
        // alarms.
        assertEquals(3, alarmsSet().groupingBy { Instant.ofEpochMilli(it.first).atZone(ZoneOffset.ofHours(3)).toLocalDate() }.eachCount().values.max())
        assertTrue(all.any { it.second == 1L } && all.any { it.second == 4L } && all.any { it.second == -1L })

        // reschedule reads its settings from the preferences, so turning lessons off here must
        // drop every -1 (lesson) alarm.
        app.container.prefs.setReminders(ReminderSettings(lessons = false))
        reminders.reschedule(lots, lessons, true)
        assertEquals(planned(ReminderSettings(lessons = false)), alarmsSet())
        assertTrue(alarmsSet().none { it.second == -1L })
        // Empty lists with false leave no alarm at all.
        reminders.reschedule(emptyList(), emptyList(), false)
        assertEquals(0, alarms.size)
    }

    @Test
    fun alarmPostsNotificationOpeningTheLot() = runBlocking {
        app.container.reminders.reschedule(lots, lessons, true)
        val alarm = alarms.first { shadowOf(it.operation).savedIntent.getLongExtra("lot_id", -1) == 11L }
        // While POST_NOTIFICATIONS is denied, a fired alarm posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        // The broadcast's work runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, posted.size)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The same PendingIntent is sent again, now with the permission granted.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val n = posted.single()
        assertEquals(ReminderScheduler.CHANNEL, n.channelId)
        // Either of the two deadline titles is accepted.
        assertTrue(n.extras.getString("android.title") in listOf(app.getString(R.string.notif_deadline1_title), app.getString(R.string.notif_deadline3_title)))
        assertEquals("Лот 11: заявки до ${Fmt.dayMonth(day)}, 12:00", n.extras.getString("android.text"))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(11L, open.getLongExtra("lot_id", -1))

        // A viewing has a date and no time.
        alarms.first { shadowOf(it.operation).savedIntent.dataString == "reminder:vw-14-1d" }.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = posted.map { it.extras.getString("android.text") }
        assertTrue(texts.toString(), "Лот 14: осмотр ${Fmt.dayMonth(day.plusDays(3))}" in texts)
    }

    @Test
    fun periodicJobSyncsAndReschedules() = runBlocking {
        signIn()
        // Alarms are cleared first, so lots 101 and 103 can only come from the job's replan.
        app.container.reminders.reschedule(emptyList(), emptyList(), false)
        // Only the requests made after this point, by the job, are checked.
        val from = Host.server.requests.size
        val service = Robolectric.buildService(SyncJobService::class.java).create().get()
        // onStartJob returning true means the work goes on after it returns; the loop below waits
        // until the service reports the job finished.
        assertTrue(service.onStartJob(null))
        withTimeout(15_000) { while (!shadowOf(service).isJobFinished) Thread.sleep(50) }
        assertTrue(Host.server.requests.drop(from).containsAll(listOf("GET /api/v1/state", "GET /api/v1/lessons")))
        assertTrue(alarmsSet().map { it.second }.containsAll(listOf(101L, 103L)))
    }
}
