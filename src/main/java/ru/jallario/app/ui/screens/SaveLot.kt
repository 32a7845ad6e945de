/*
 * Builds a Lot from the form and saves it through a callback, then clears the saving flag. On
 * success it calls onSaved; any other outcome becomes an error string resource in message.
 */
package ru.jallario.app.ui.screens

import androidx.compose.runtime.MutableState
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.SaveOutcome

/** Сохранение лота. */
suspend fun saveLot(
    onSave: suspend (Lot) -> SaveOutcome,
    id: Long,
    lot: Lot,
    onSaved: (Long) -> Unit,
    form: MutableState<LotForm>,
    saving: MutableState<Boolean>,
    message: MutableState<Int?>
) {
    val outcome = onSave(form.value.toLot(id, lot))
    // This is cleared before the branch, so the flag ends on both success and failure.
    saving.value = false
    // On SAVED, message is left as it was, and onSaved receives the id passed in.
    if (outcome == SaveOutcome.SAVED) onSaved(id) else message.value =
        when (outcome) {
            SaveOutcome.TRIAL_LIMIT -> R.string.edit_err_trial
            SaveOutcome.CONFLICT -> R.string.edit_err_conflict
            SaveOutcome.NOT_DEPLOYED -> R.string.save_not_deployed
            SaveOutcome.READ_ONLY -> R.string.save_read_only
            SaveOutcome.NETWORK -> R.string.err_network
            else -> R.string.err_server
        }
}
