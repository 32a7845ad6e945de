/*
 * Passes the code to the status callback and stores statusMessage's resource for its outcome in
 * message.
 */
package ru.jallario.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.jallario.app.data.SaveOutcome

/** Смена статуса лота по коду. */
suspend fun reportStatus(
    onStatus: suspend (String) -> SaveOutcome,
    code: String,
    message: MutableState<Int?>
) {
    message.value = statusMessage(onStatus(code))
}
