package ru.jallario.app.lots

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.jallario.app.R
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.Host

/** Logs in and answers the first-run notification sheet with "later". */
internal fun Device.enter(email: String, password: String) {
    logIn(email, password)
    tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
}

/** Taps the screen's refresh icon and waits until each of [paths] is requested again. */
internal fun Device.refreshes(vararg paths: String) {
    fun counts() = paths.map { p -> Host.server.requests.count { it.startsWith("GET $p") } }
    val before = counts()
    tapIcon(str(R.string.action_retry))
    until { counts().zip(before).all { (now, was) -> now > was } }
}

internal fun Device.until(check: () -> Boolean) {
    repeat(75) { if (check()) return; pause(200) }
    throw AssertionError("condition not met; screen: ${texts()}")
}

/** The server's copy of [email]'s lot titled [title]. */
internal fun lot(email: String, title: String): JsonObject = Host.server.lotsOf(email).first { it.str("title") == title }

internal fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content
internal fun JsonObject.calc(key: String): String = getValue("calc").jsonObject.str(key)
