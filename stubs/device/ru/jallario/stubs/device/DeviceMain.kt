/*
 * Stand-in for the phone in a person's hands: the README's start command runs this. It starts the
 * app on the device stand-in (Device.kt) and takes one command a line from standard input:
 *   tap <text> [#n]       tap what shows <text> (the n-th of several equal ones), else the icon so described
 *   toggle <n>            flip the n-th switch on screen
 *   type <label> = <text> type into the field labelled <label>
 *   back                  the system back
 *   wait <ms>             let time pass
 *   allow | deny          answer the pending permission request
 *   lot <id>              open the app as a reminder notification does (lot_id extra)
 *   alarms | fire         list the alarms set | fire the earliest, as the phone's alarm clock does at its time
 *   sync                  run the scheduled periodic job, as the phone's job scheduler does
 *   end <e-mail>          end that account's sessions on the server, as the club's site does on a password change
 *   shot [file.png]       write the screen as a PNG (after each command it goes to target/device/screen.png)
 *   quit
 * After each command it prints the texts on screen, the last toast, opened links, the web views' pages
 * and posted notifications.
 */
package ru.jallario.stubs.device

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.content.Intent
import android.os.Looper
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jallario.app.MainActivity

fun main() {
    // The session is as long as its user wants: the scene's coroutine test has no time limit here.
    System.setProperty("kotlinx.coroutines.test.default_timeout", "Infinity")
    val result = JUnitCore().run(DeviceSession::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class DeviceSession : DeviceTest() {
    @Test
    fun session() = Device.run {
        println("device ready; server ${Host.server.base}")
        report(this)
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val cmd = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            try {
                prepareUiLooper()
                when (cmd) {
                    "quit", "exit" -> return@run
                    "tap" -> {
                        val nth = Regex("(.*) #(\\d+)").matchEntire(arg)
                        val text = nth?.groupValues?.get(1) ?: arg
                        if (!has(text) && hasIcon(text)) tapIcon(text) else tap(text, (nth?.groupValues?.get(2)?.toInt() ?: 1) - 1)
                    }
                    "toggle" -> toggle((arg.toIntOrNull() ?: 1) - 1)
                    "type" -> type(arg.substringBefore('=').trim(), arg.substringAfter('=', "").trim())
                    "back" -> back()
                    "wait" -> pause(arg.toLongOrNull() ?: 1000)
                    "allow", "deny" -> answerPermission(cmd == "allow")
                    "lot" -> newIntent(Intent(app, MainActivity::class.java).putExtra("lot_id", arg.toLong()))
                    "alarms" -> alarms().forEach {
                        val intent = shadowOf(it.operation).savedIntent
                        val at = Instant.ofEpochMilli(it.triggerAtMs).atZone(ZoneOffset.ofHours(3)).toLocalDateTime()
                        println("alarm: $at MSK, lot ${intent.getLongExtra("lot_id", -1).takeIf { id -> id >= 0 } ?: "-"}: ${intent.getStringExtra("title")}")
                    }
                    "fire" -> alarms().firstOrNull()?.let {
                        shadowOf(alarmManager).fireAlarm(it)
                        shadowOf(Looper.getMainLooper()).idle()
                    } ?: println("no alarm set")
                    "sync" -> {
                        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
                        val service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(JobService::class.java)).create().get()
                        service.onStartJob(null)
                        repeat(300) { if (!shadowOf(service).isJobFinished) pause(100) }
                        println(if (shadowOf(service).isJobFinished) "sync job finished" else "sync job still running")
                    }
                    "end" -> Host.server.endSessions(arg).also { println("sessions of $arg ended") }
                    "shot" -> shot(File(arg.ifEmpty { "target/device/shot.png" })).also { println("wrote ${arg.ifEmpty { "target/device/shot.png" }}") }
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            report(this)
        }
    }

    private val Device.alarmManager get() = app.getSystemService(AlarmManager::class.java)!!

    /** The notifications reported so far: a post or a repost under the same id brings a new one. */
    private var seenNotifications = emptyList<Notification>()

    private fun report(d: Device) {
        d.pause(300)
        println("screen: " + d.texts().joinToString(" | "))
        d.lastToast()?.let { println("toast: $it") }
        d.opened().forEach { println("opened: ${it.dataString ?: it.component?.className}") }
        d.webPages().forEach { println("web view: $it") }
        val nm = d.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications
        posted.filter { n -> seenNotifications.none { it === n } }.forEach {
            println("notification: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
        }
        seenNotifications = posted
        d.shot(File("target/device/screen.png"))
    }
}
