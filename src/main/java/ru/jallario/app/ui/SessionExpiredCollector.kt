/*
 * Reacts to a flow of UiEvent values by giving visible feedback for one kind of event.
 */
package ru.jallario.app.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector
import ru.jallario.app.R
import ru.jallario.app.data.UiEvent

/** Коллектор событий сессии: при [UiEvent.SESSION_EXPIRED] показывает длинный тост R.string.session_expired. */
internal class SessionExpiredCollector(
    private val context: Context,
) : FlowCollector<UiEvent> {
    override suspend fun emit(e: UiEvent) {
        // Any other event value is ignored.
        if (e == UiEvent.SESSION_EXPIRED) {
            // The string resource id is passed as is, so the text is resolved through the given
            // context.
            Toast.makeText(context, R.string.session_expired, Toast.LENGTH_LONG).show()
        }
    }
}
