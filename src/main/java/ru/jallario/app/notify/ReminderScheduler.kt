package ru.jallario.app.notify

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import ru.jallario.app.R
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Prefs
import ru.jallario.app.domain.Agenda
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.Reminder
import ru.jallario.app.domain.ReminderKind
import ru.jallario.app.domain.ReminderPlanner
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.domain.Times

/**
 * Напоминания: повестка → [ReminderPlanner] → точные будильники, каждый будит [ReminderReceiver].
 * Каждый новый план заменяет прежние будильники целиком.
 */
class ReminderScheduler(private val context: Context, private val prefs: Prefs) {
    private val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val planned = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

    suspend fun reschedule(lots: List<Lot>, lessons: List<Lesson>, full: Boolean) {
        val now = Times.nowMsk()
        val plan = ReminderPlanner.plan(Agenda.build(lots, lessons, full, now), prefs.reminders.first(), now)
        synchronized(this) {
            planned.getStringSet(KEY, emptySet()).orEmpty().forEach { alarms.cancel(alarmIntent(it, null)) }
            plan.forEach { r ->
                val at = Times.toEpochMillis(r.fireAt)
                val pi = alarmIntent(r.key, r)
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
                    alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                } else {
                    alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi)
                }
            }
            planned.edit().putStringSet(KEY, plan.map { it.key }.toSet()).commit()
        }
    }

    /** Пробное напоминание сразу: ближайшее событие из загруженных лотов. */
    fun showSample(lots: List<Lot>, full: Boolean) {
        val now = Times.nowMsk()
        val r = ReminderPlanner.plan(Agenda.build(lots, emptyList(), full, now), ReminderSettings(), now, 90)
            .firstOrNull() ?: return
        ReminderReceiver.post(context, r.key.hashCode(), title(r), text(r), r.item.lotId)
    }

    /** Фоновая синхронизация повестки ([SyncJobService]) раз в несколько часов при наличии сети. */
    fun schedulePeriodicSync() {
        val job = JobInfo.Builder(SYNC_JOB, ComponentName(context, SyncJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(TimeUnit.HOURS.toMillis(6))
            .build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    private fun alarmIntent(key: String, r: Reminder?): PendingIntent {
        // The data URI tells the alarms apart; extras do not count in PendingIntent matching.
        val intent = Intent(context, ReminderReceiver::class.java).setData(Uri.parse("reminder:$key"))
        if (r != null) {
            intent.putExtra(ReminderReceiver.EXTRA_TITLE, title(r)).putExtra(ReminderReceiver.EXTRA_TEXT, text(r))
            r.item.lotId?.let { intent.putExtra("lot_id", it) }
        }
        return PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun title(r: Reminder): String = when (r.kind) {
        ReminderKind.PERIOD_TOMORROW -> context.getString(R.string.notif_period_title, r.item.periodNumber)
        ReminderKind.DEADLINE_3D -> context.getString(R.string.notif_deadline3_title)
        ReminderKind.DEADLINE_1D -> context.getString(R.string.notif_deadline1_title)
        ReminderKind.VIEW_1D -> context.getString(R.string.notif_view_title)
        ReminderKind.LESSON_1H -> context.getString(R.string.notif_lesson_title)
    }

    private fun text(r: Reminder): String {
        val item = r.item
        val time = Fmt.dayMonthTime(item.at)
        return when (r.kind) {
            ReminderKind.PERIOD_TOMORROW -> context.getString(
                when {
                    item.maxPrice == null -> R.string.notif_period_nocalc
                    item.pass -> R.string.notif_period_pass
                    else -> R.string.notif_period_fail
                },
                item.title, Fmt.rub(item.price),
            )
            ReminderKind.DEADLINE_3D, ReminderKind.DEADLINE_1D -> context.getString(R.string.notif_deadline_text, item.title, time)
            ReminderKind.VIEW_1D -> context.getString(R.string.notif_view_text, item.title, Fmt.dayMonth(item.at.toLocalDate()))
            ReminderKind.LESSON_1H -> if (item.place.isNullOrBlank()) {
                context.getString(R.string.notif_lesson_text, item.title, Fmt.time(item.at))
            } else {
                context.getString(R.string.notif_lesson_text_place, item.title, Fmt.time(item.at), item.place)
            }
        }
    }

    companion object {
        const val CHANNEL = "reminders"
        private const val KEY = "planned"
        private const val SYNC_JOB = 1

        fun createChannel(context: Context) {
            val channel = NotificationChannel(
                CHANNEL, context.getString(R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT,
            )
            channel.description = context.getString(R.string.notif_channel_desc)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }

        /** Можно ли показывать уведомления: разрешение (Android 13+) и не выключены в системе. */
        fun canNotify(context: Context): Boolean =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
    }
}
