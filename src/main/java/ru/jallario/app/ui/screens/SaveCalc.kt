/*
 * Saves the calculator fields through a callback, then shows the outcome message and ends the
 * saving state.
 */
package ru.jallario.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.jallario.app.data.SaveOutcome
import ru.jallario.app.domain.CalcInput

suspend fun saveCalc(
    onSaveCalc: suspend (CalcInput) -> SaveOutcome,
    fields: MutableState<CalcFields>,
    message: MutableState<Int?>,
    saving: MutableState<Boolean>
) {
    message.value = calcMessage(onSaveCalc(fields.value.toInput()))
    // This is cleared only after the suspending save has returned.
    saving.value = false
}
