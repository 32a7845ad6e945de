/*
 * Renders the calendar tab, which merges lot events and lessons into one list grouped by day.
 * CalendarScreen picks an error, loading or content state from the two `Remote` sources. In
 * content mode it builds the items once per input change with `Agenda.build` and emits a heading
 * per day followed by an AgendaCard per item. AgendaCard chooses a chip, title and subtitle from
 * the item's kind.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Remote
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.Agenda
import ru.jallario.app.domain.AgendaItem
import ru.jallario.app.domain.AgendaKind
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.Times
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.ErrorCard
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Календарь: события лотов и занятия на горизонте [Agenda.build], по дням. */
@Composable
fun CalendarScreen(
    user: UserInfo,
    lots: Remote<List<Lot>>,
    lessons: Remote<List<Lesson>>,
    onRefresh: () -> Unit,
    onItem: (AgendaItem) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.tab_calendar), onBack = null)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The refresh row stays visible in every state, so the user can retry from loading or
            // error too.
            RefreshRow(onRefresh)
            // The lots error wins when both sources failed.
            val error = lots.error ?: lessons.error
            when {
                // An error card appears only when neither list has data. If one list loaded, its
                // items are shown and the other source's error is not displayed.
                lots.data == null && lessons.data == null && error != null -> ErrorCard(error, onRefresh)
                lots.data == null && lessons.data == null -> LoadingBlock()
                else -> {
                    // The current Moscow time is read only when lots, lessons or user change, so
                    // the list is not rebuilt as the clock moves. A missing list counts as empty.
                    val items = remember(lots.data, lessons.data, user) {
                        Agenda.build(lots.data.orEmpty(), lessons.data.orEmpty(), user.isFull, Times.nowMsk())
                    }
                    // The closing note is still shown after the empty message.
                    if (items.isEmpty()) {
                        MessageCard(stringResource(R.string.cal_empty), stringResource(R.string.cal_empty_text))
                    }
                    // `groupBy` keeps the order in which dates first appear, so days follow the
                    // order `Agenda.build` returns.
                    items.groupBy { it.at.toLocalDate() }.forEach { (day, dayItems) ->
                        SectionTitle(Fmt.weekdayHeading(day))
                        dayItems.forEach { AgendaCard(it) { onItem(it) } }
                    }
                    Caption(stringResource(R.string.cal_note))
                }
            }
        }
    }
}

/** Одно событие: вид, время, заголовок, для периода — цена и сравнение с максимумом. */
@Composable
private fun AgendaCard(item: AgendaItem, onClick: () -> Unit) {
    // Shows one agenda entry: kind chip and time, then the title, then kind-specific details.
    AppCard(onClick = onClick, spacing = 4.dp) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            when (item.kind) {
                // The checks run in order. A target period shows its own chip even when there is
                // no calculation or the price fails. Without a max price, "no calculation" is
                // shown before pass or fail is considered.
                AgendaKind.PERIOD -> when {
                    item.target -> Chip(stringResource(R.string.agenda_target), Tone.GREEN)
                    item.maxPrice == null -> Chip(stringResource(R.string.agenda_no_calc), Tone.NEUTRAL)
                    item.pass -> Chip(stringResource(R.string.agenda_pass), Tone.GREEN)
                    else -> Chip(stringResource(R.string.agenda_fail), Tone.RED)
                }
                AgendaKind.DEADLINE -> Chip(stringResource(R.string.agenda_deadline_chip), Tone.WARN)
                AgendaKind.VIEW -> Chip(stringResource(R.string.agenda_view_chip), Tone.NEUTRAL)
                AgendaKind.LESSON -> Chip(stringResource(R.string.cal_lesson_sub), Tone.ACCENT)
            }
            // All-day items show a label instead of a clock time.
            Caption(if (item.allDay) stringResource(R.string.cal_all_day) else Fmt.time(item.at))
        }
        val title = when (item.kind) {
            AgendaKind.PERIOD -> stringResource(R.string.cal_period_title, item.periodNumber, item.title)
            AgendaKind.DEADLINE -> stringResource(R.string.cal_deadline_title, item.title)
            AgendaKind.VIEW -> stringResource(R.string.cal_view_title, item.title)
            AgendaKind.LESSON -> item.title
        }
        Text(title, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        when (item.kind) {
            AgendaKind.PERIOD -> {
                Caption(stringResource(R.string.agenda_period_price, Fmt.rub(item.price)))
                // The user's maximum is listed only when it has been calculated.
                item.maxPrice?.let { Caption("${stringResource(R.string.agenda_your_max)}: ${Fmt.rub(it)}") }
            }
            AgendaKind.DEADLINE -> Caption(stringResource(R.string.cal_deadline_sub))
            AgendaKind.VIEW -> Caption(stringResource(R.string.cal_view_sub))
            // A lesson shows its place only when it is non-blank.
            AgendaKind.LESSON -> item.place?.takeIf { it.isNotBlank() }?.let { Caption(it) }
        }
    }
}
