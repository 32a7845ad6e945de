/*
 * Support screen that combines a new-ticket form with the ticket history. The form keeps the topic
 * and draft text in saveable state and sends them through the suspend onSend. sendResultMessage
 * turns the returned Res into one string resource, which is shown as a banner. The history follows
 * remote: loaded tickets render through TicketCard, otherwise a loading block or a retry card
 * appears. TOPICS supplies both the chips offered in the form and the labels used for tickets in
 * the history.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jallario.app.R
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.OkResponse
import ru.jallario.app.data.Remote
import ru.jallario.app.data.Res
import ru.jallario.app.data.Ticket
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Темы нового обращения (код → подпись). */
private val TOPICS = listOf(
    "question" to R.string.topic_question,
    "problem" to R.string.topic_problem,
    "payment" to R.string.topic_payment,
    "idea" to R.string.topic_idea,
)

/** Короче — не отправляем, просим описать подробнее. */
private const val MIN_TEXT = 10

/** Поддержка: новое обращение (тема, текст, отправка, результат) и история обращений с ответами. */
@Composable
fun SupportScreen(
    remote: Remote<List<Ticket>>,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onSend: suspend (String, String) -> Res<OkResponse>,
) {
    val scope = rememberCoroutineScope()
    // The topic starts on the first code and, like text, survives recreation. sending and result
    // use plain remember and reset when the screen is recreated.
    var topic by rememberSaveable { mutableStateOf(TOPICS.first().first) }
    var text by rememberSaveable { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    // The string resource of the last send result; null hides it.
    var result by remember { mutableStateOf<Int?>(null) }
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.more_support), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionTitle(stringResource(R.string.support_new))
            AppCard {
                // The chip row scrolls sideways so all four topics fit on narrow screens; the
                // selected code gets the accent tone.
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TOPICS.forEach { (code, label) ->
                        Chip(
                            stringResource(label),
                            if (code == topic) Tone.ACCENT else Tone.NEUTRAL,
                            modifier = Modifier.clickable { topic = code },
                        )
                    }
                }
                // Any edit clears the previous result, so an old message does not stay over new
                // text.
                AppTextField(text, { text = it; result = null }, stringResource(R.string.support_text))
                PrimaryButton(
                    stringResource(R.string.support_send),
                    {
                        // The check uses trimmed text. "  short text " trims to 10 characters and
                        // passes, while "too short" has 9 and only shows the warning without
                        // sending.
                        if (text.trim().length < MIN_TEXT) {
                            result = R.string.support_too_short
                        } else if (!sending) {
                            // sending is set before the launch, so any tap until the reply returns
                            // fails the !sending check and sends nothing more.
                            sending = true
                            scope.launch {
                                // What is sent is the topic code, not its label, and the text is
                                // trimmed again at send time.
                                val r = onSend(topic, text.trim())
                                sending = false
                                result = sendResultMessage(r)
                                // The draft is cleared only on success; after an error it stays
                                // for another try.
                                if (r is Res.Ok) text = ""
                            }
                        }
                    },
                    loading = sending,
                )
                Caption(stringResource(R.string.support_hours))
            }
            result?.let { Banner(stringResource(it)) }

            SectionTitle(stringResource(R.string.support_history))
            // Order matters here. Loaded tickets show even if remote also carries an error. An
            // error without data shows a retry card with network or server wording. No data and no
            // error means the history is still loading.
            val tickets = remote.data
            when {
                tickets == null && remote.error != null -> if (remote.error == ErrKind.NETWORK) {
                    MessageCard(stringResource(R.string.state_no_connection), stringResource(R.string.state_no_connection_text), stringResource(R.string.action_retry), onRetry)
                } else {
                    MessageCard(stringResource(R.string.state_server_error), stringResource(R.string.state_server_error_text), stringResource(R.string.action_retry), onRetry)
                }
                tickets == null -> LoadingBlock()
                else -> tickets.forEach { TicketCard(it) }
            }
        }
    }
}

/**
 * Branch order decides the message. Res.Ok gives support_sent, and a result that is neither Ok nor
 * Err gives err_server. For Err, code 429 is checked before the error kind, so a 429 reads as too
 * many requests even if its kind is NETWORK. A 400 reads as text too short, and anything else as a
 * server error.
 */
private fun sendResultMessage(r: Res<OkResponse>): Int = when {
    r is Res.Ok -> R.string.support_sent
    r !is Res.Err -> R.string.err_server
    r.code == 429 -> R.string.support_too_many
    r.kind == ErrKind.NETWORK -> R.string.err_network
    r.code == 400 -> R.string.support_too_short
    else -> R.string.err_server
}

@Composable
private fun TicketCard(t: Ticket) {
    AppCard {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Known codes take their TOPICS label. The service code gets its own label even though
            // the form never offers it. Any other code is shown as is, or as empty text when it is
            // null.
            val topic = TOPICS.firstOrNull { it.first == t.topic }?.second
            Text(
                if (topic != null) stringResource(topic) else if (t.topic == "service") stringResource(R.string.topic_service) else t.topic.orEmpty(),
                color = Palette.ink, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f),
            )
            // Status tone: DONE is green, WORK is warning, and any other or null status gets the
            // accent tone.
            Chip(
                stringResource(Labels.ticketStatus(t.status)),
                when (t.status) { "DONE" -> Tone.GREEN; "WORK" -> Tone.WARN; else -> Tone.ACCENT },
            )
        }
        // No date line appears when Fmt.isoDate gives a blank string for createdAt.
        Fmt.isoDate(t.createdAt).takeIf { it.isNotBlank() }?.let { Caption(it) }
        // Each message prints its body, empty if null. A message with a null role gets no answer
        // caption, the same as the member's own messages.
        t.messages.forEach { m ->
            // Anything not written by the member is the support's answer.
            if (m.role != null && m.role != "STUDENT") Caption(stringResource(R.string.support_answer))
            Text(m.body.orEmpty(), color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
