/*
 * Stand-in for the phone in a person's hands: the README's start command runs this. It starts the
 * app on the device stand-in (Device.kt) and takes one command a line from standard input:
 *   tap <text>            tap what shows <text>
 *   type <label> = <text> type into the field labelled <label>
 *   back                  the system back
 *   wait <ms>             let time pass
 *   allow | deny          answer the pending permission request
 *   lot <id>              open the app as a reminder notification does (lot_id extra)
 *   shot [file.png]       write the screen as a PNG (after each command it goes to target/device/screen.png)
 *   quit
 * After each command it prints the texts on screen, the last toast, opened links and posted notifications.
 */
package ru.jallario.stubs.device

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jallario.app.MainActivity

fun main() {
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
                when (cmd) {
                    "quit", "exit" -> return@run
                    "tap" -> tap(arg)
                    "type" -> type(arg.substringBefore('=').trim(), arg.substringAfter('=', "").trim())
                    "back" -> back()
                    "wait" -> pause(arg.toLongOrNull() ?: 1000)
                    "allow", "deny" -> answerPermission(cmd == "allow")
                    "lot" -> newIntent(Intent(app, MainActivity::class.java).putExtra("lot_id", arg.toLong()))
                    "shot" -> shot(File(arg.ifEmpty { "target/device/shot.png" })).also { println("wrote ${arg.ifEmpty { "target/device/shot.png" }}") }
                    else -> println("unknown command: $cmd")
                }
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.firstOrNull()}")
            }
            report(this)
        }
    }

    private var seenNotifications = 0

    private fun report(d: Device) {
        d.pause(300)
        println("screen: " + d.texts().joinToString(" | "))
        d.lastToast()?.let { println("toast: $it") }
        d.opened().forEach { println("opened: ${it.dataString ?: it.component?.className}") }
        val nm = d.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val posted = shadowOf(nm).allNotifications
        posted.drop(seenNotifications).forEach {
            println("notification: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
        }
        seenNotifications = posted.size
        d.shot(File("target/device/screen.png"))
    }
}
