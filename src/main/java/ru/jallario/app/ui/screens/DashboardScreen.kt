/*
 * Renders the home dashboard, built from the lots, lessons and feed `Remote` states plus callbacks
 * for navigation. Each section handles error, loading and data on its own, so one failed source
 * does not hide the others. Lot sections rely on `LotHealth` for deadlines, the best price ladder
 * and live counts. The lessons section reuses `Agenda.build` with no lots, and the feed section
 * lists unread posts.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.FeedList
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Remote
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.Agenda
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.LotHealth
import ru.jallario.app.domain.Times
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.ErrorCard
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PriceLadder
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.components.ladderNote
import ru.jallario.app.ui.theme.Palette

/** Главная: ближайшие дедлайны, лучшая лестница цен, сводка лотов, ближайшие занятия, непрочитанное. */
@Composable
fun DashboardScreen(
    user: UserInfo,
    demo: Boolean,
    offline: Boolean,
    lots: Remote<List<Lot>>,
    lessons: Remote<List<Lesson>>,
    feed: Remote<FeedList>,
    onRefresh: () -> Unit,
    onOpenLot: (Long, Int) -> Unit,
    onOpenLots: () -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenNotifications: () -> Unit,
    onAddLot: (() -> Unit)?,
) {
    // A single timestamp per composition is shared by the deadlines, ladder and lessons sections,
    // so they agree on "now".
    val now = Times.nowMsk()
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.tab_dash), onBack = null)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (demo) Banner(stringResource(R.string.banner_demo))
            if (offline) Banner(stringResource(R.string.banner_offline))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                IconButton(onClick = onOpenNotifications) {
                    Icon(painterResource(R.drawable.ic_bell), stringResource(R.string.notif_title), tint = Palette.accent)
                }
                IconButton(onClick = onRefresh) {
                    Icon(painterResource(R.drawable.ic_refresh), stringResource(R.string.action_retry), tint = Palette.accent)
                }
            }

            SectionTitle(stringResource(R.string.hero_title))
            val data = lots.data
            when {
                // Errors show only when there is no data at all. Cached lots with a newer error
                // still render normally.
                data == null && lots.error != null -> ErrorCard(lots.error, onRefresh)
                data == null -> LoadingBlock()
                data.isEmpty() -> MessageCard(
                    stringResource(R.string.lots_empty), stringResource(R.string.lots_empty_text),
                    stringResource(R.string.lots_add), onAddLot,
                )
                else -> {
                    val deadlines = LotHealth.upcomingDeadlines(data, now)
                    if (deadlines.isEmpty()) Caption(stringResource(R.string.hero_empty))
                    // At most three deadline lots are listed, each opening the calculation tab.
                    // The paired second value is not used here.
                    deadlines.take(3).forEach { (lot, _) -> LotRow(lot, user, now) { onOpenLot(lot.id, TAB_CALC) } }
                    // For example, five deadlines give three rows plus "more" with 2.
                    if (deadlines.size > 3) Caption(stringResource(R.string.hero_more, deadlines.size - 3))
                    SecondaryButton(stringResource(R.string.dash_all_dates), onOpenCalendar)

                    // When `bestLadder` finds nothing, the whole ladder section is left out.
                    // Otherwise its card opens the lot's periods tab.
                    LotHealth.bestLadder(data, user.isFull, now.toLocalDate())?.let { (lot, plan) ->
                        SectionTitle(stringResource(R.string.ladder_title))
                        AppCard(onClick = { onOpenLot(lot.id, TAB_PERIODS) }) {
                            Text(lot.title.ifBlank { stringResource(R.string.lot_untitled) }, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                            PriceLadder(plan, mini = true)
                            Caption(ladderNote(plan))
                        }
                    }

                    SectionTitle(stringResource(R.string.dash_lots))
                    // "In work" counts lots accepted by `LotHealth.isLive`. The bid and won rows
                    // below compare `status` with the exact strings "BID" and "WON".
                    val live = data.count { LotHealth.isLive(it) }
                    AppCard(onClick = onOpenLots, spacing = 0.dp) {
                        Caption(
                            if (live == 0) stringResource(R.string.dash_sub_empty)
                            else stringResource(R.string.dash_sub_live, pluralStringResource(R.plurals.lots, live, live)),
                        )
                        InfoRow(stringResource(R.string.dash_in_work), "$live")
                        InfoRow(stringResource(R.string.dash_bid), "${data.count { it.status == "BID" }}")
                        InfoRow(stringResource(R.string.dash_won), "${data.count { it.status == "WON" }}", last = true)
                    }
                    SecondaryButton(stringResource(R.string.hero_all), onOpenLots)
                }
            }
            // The add button depends only on `onAddLot` being non-null and is shown whatever the
            // lots state is.
            onAddLot?.let { PrimaryButton(stringResource(R.string.lots_add), it) }

            SectionTitle(stringResource(R.string.dash_next))
            val lessonData = lessons.data
            when {
                lessonData == null && lessons.error != null -> ErrorCard(lessons.error, onRefresh)
                lessonData == null -> LoadingBlock()
                else -> {
                    // Only lessons: lot dates are shown above and in the calendar.
                    val next = Agenda.build(emptyList(), lessonData, user.isFull, now).take(3)
                    // Only the first three items are shown, and every card opens the calendar.
                    if (next.isEmpty()) Caption(stringResource(R.string.dash_next_empty))
                    next.forEach { item ->
                        AppCard(onClick = onOpenCalendar, spacing = 4.dp) {
                            Caption("${Fmt.weekdayHeading(item.at.toLocalDate())}, ${Fmt.time(item.at)}")
                            Text(item.title, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                            item.place?.takeIf { it.isNotBlank() }?.let { Caption(it) }
                        }
                    }
                }
            }

            // The feed section shows only unread posts, and only when there are some.
            val unread = feed.data?.items.orEmpty().filter { !it.read }
            if (unread.isNotEmpty()) {
                SectionTitle(stringResource(R.string.dash_feed))
                unread.take(3).forEach { post ->
                    AppCard(onClick = { onOpenPost(post.id) }, spacing = 4.dp) {
                        // Category and date are shown only when non-blank, and the caption is
                        // skipped when both are missing.
                        val meta = listOfNotNull(post.category?.takeIf { it.isNotBlank() }, Fmt.isoDate(post.publishedAt).ifBlank { null })
                        if (meta.isNotEmpty()) Caption(meta.joinToString(" · "))
                        Text(post.title, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                        // Locked posts still appear, with a chip marking them.
                        if (post.locked) Chip(stringResource(R.string.feed_locked), Tone.NEUTRAL)
                    }
                }
            }
        }
    }
}
