/*
 * Shows the user's lots as a list of cards, with a saved filter that picks active lots, archived
 * lots or all of them. The Remote value is checked in a fixed order: an error card, then a loading
 * block, then an empty message, then the list. Only once data exists are lots split by
 * LotHealth.isLive and drawn as LotRow cards. Nothing is loaded here: refresh, add, open and
 * registry-entry actions are only passed back out through the callbacks.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Remote
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.LotHealth
import ru.jallario.app.domain.Times
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.ErrorCard
import ru.jallario.app.ui.components.Lamp
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.Segmented
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.components.lightText
import ru.jallario.app.ui.theme.Palette

/** Вкладка «Лоты»: фильтр в работе / архив / все, огонёк каждого лота, добавление и вход в реестр. */
@Composable
fun LotsScreen(
    user: UserInfo,
    demo: Boolean,
    offline: Boolean,
    lots: Remote<List<Lot>>,
    onRefresh: () -> Unit,
    onOpenLot: (Long) -> Unit,
    onAddLot: () -> Unit,
    onOpenEfrsb: (() -> Unit)?,
) {
    // 0 — в работе, 1 — архив, 2 — все.
    var filter by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.tab_lots), onBack = null)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The demo and offline banners are independent, so both can appear at once.
            if (demo) Banner(stringResource(R.string.banner_demo))
            if (offline) Banner(stringResource(R.string.banner_offline))
            RefreshRow(onRefresh)
            // The registry entry card is drawn only when a callback is supplied, so passing null
            // hides it.
            onOpenEfrsb?.let {
                AppCard(onClick = it, containerColor = Palette.accentTint, borderColor = Palette.accentLine) {
                    Text(stringResource(R.string.ef_entry_title), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                    Caption(stringResource(R.string.ef_entry_text))
                }
            }
            // The add button sits above the when block, so it is shown while loading, on error and
            // on an empty list alike.
            PrimaryButton(stringResource(R.string.lots_add), onAddLot)
            val data = lots.data
            // Branch order matters: an error card appears only when there is no data, so a list
            // that is already loaded stays on screen even if lots.error is also set.
            when {
                data == null && lots.error != null -> ErrorCard(lots.error, onRefresh)
                data == null -> LoadingBlock()
                data.isEmpty() -> MessageCard(stringResource(R.string.lots_empty), stringResource(R.string.lots_empty_text))
                else -> {
                    // The filter control appears only when at least one lot exists, and its three
                    // labels follow the index order 0, 1, 2 used by filter.
                    Segmented(
                        listOf(stringResource(R.string.filter_work), stringResource(R.string.filter_archive), stringResource(R.string.filter_all)),
                        filter,
                        { filter = it },
                    )
                    // Filter 0 keeps lots that LotHealth.isLive accepts, 1 keeps the rest, and any
                    // other value keeps every lot.
                    val shown = data.filter {
                        when (filter) {
                            0 -> LotHealth.isLive(it)
                            1 -> !LotHealth.isLive(it)
                            else -> true
                        }
                    }
                    // Moscow time is read once per composition and shared by every row, so all
                    // lamps are judged against the same moment.
                    val now = Times.nowMsk()
                    // This caption covers a non-empty list that the filter empties, for example
                    // when every lot is archived and the filter is 0.
                    if (shown.isEmpty()) Caption(stringResource(R.string.lots_filter_empty))
                    shown.forEach { lot -> LotRow(lot, user, now) { onOpenLot(lot.id) } }
                }
            }
        }
    }
}

/** Кнопка «обновить» справа над списком. */
@Composable
internal fun RefreshRow(onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        IconButton(onClick = onRefresh) {
            Icon(painterResource(R.drawable.ic_refresh), stringResource(R.string.action_retry), tint = Palette.accent)
        }
    }
}

/** Карточка лота в списке: статус, название, огонёк с причиной, дедлайн. */
@Composable
internal fun LotRow(lot: Lot, user: UserInfo, now: LocalDateTime, onClick: () -> Unit) {
    // The lamp colour and its reason both come from LotHealth.light, so the same lot can show a
    // different light depending on user.isFull and now.
    val health = LotHealth.light(lot, user.isFull, now)
    AppCard(onClick = onClick, spacing = 6.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip(stringResource(Labels.status(lot.status)), Labels.statusTone(lot.status))
            // The auction-type chip is added only when Labels.auction returns a resource for
            // lot.auctionType.
            Labels.auction(lot.auctionType)?.let { Chip(stringResource(it), Tone.NEUTRAL) }
        }
        // A title that is empty or only whitespace is replaced by the untitled string.
        Text(lot.title.ifBlank { stringResource(R.string.lot_untitled) }, color = Palette.ink, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Lamp(health.light, 9.dp)
            Caption(lightText(health))
        }
        // The deadline caption appears only when Times.parseLocal returns a value, so a missing or
        // unparsable deadline leaves it out.
        Times.parseLocal(lot.deadline)?.let { Caption(stringResource(R.string.lot_deadline_short, Fmt.dayMonthTime(it))) }
    }
}
