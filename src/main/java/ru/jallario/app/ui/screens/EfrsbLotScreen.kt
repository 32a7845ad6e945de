/*
 * Shows one lot from the bankruptcy register. EfrsbLotScreen loads the lot by id and switches
 * between loading, error and content. EfLotBody lays out the facts, price steps, protocol text and
 * history, and EfEventCard with diffValue renders each history event and its field changes. The
 * add button runs the suspending onAdd in a scope tied to the composition, then either opens the
 * new lot or shows a banner chosen by addMessage. When a club lot is already linked, an open
 * button replaces the add button.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.jallario.app.R
import ru.jallario.app.data.EfDiff
import ru.jallario.app.data.EfEvent
import ru.jallario.app.data.EfLot
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Res
import ru.jallario.app.data.SaveOutcome
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.openInApp
import ru.jallario.app.ui.theme.Palette

/**
 * Карточка лота ЕФРСБ [id]: факты, график снижения цены, история торгов с изменениями;
 * «Добавить в мои лоты» ([onAdd], при [canEdit]) или «Открыть в моих лотах», если лот клуба
 * уже привязан ([linkedLot]).
 */
@Composable
fun EfrsbLotScreen(
    id: Long,
    load: suspend (Long) -> Res<EfLot>,
    linkedLot: (Long) -> Lot?,
    canEdit: Boolean,
    onAdd: suspend (EfLot) -> Pair<SaveOutcome, Long?>,
    onOpenLot: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // Bumping this counter is the only way to retry: it is a key of the effect below, so each
    // increment reruns the load for the same id.
    var attempt by remember { mutableIntStateOf(0) }
    var res by remember { mutableStateOf<Res<EfLot>?>(null) }
    // The effect restarts when id or attempt changes, and a load still in flight is cancelled.
    // Clearing res first makes the loading block show during every reload, not only the first.
    LaunchedEffect(id, attempt) {
        res = null
        res = load(id)
    }
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.ef_lot_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Errors are checked in order. A FORBIDDEN kind means the register is closed and
            // offers no retry. HTTP 404 means the lot is missing. Anything else gets a retry that
            // bumps attempt. On success the linked club lot is looked up by the loaded lot's id,
            // not the requested one.
            when (val r = res) {
                null -> LoadingBlock()
                is Res.Err -> when {
                    r.kind == ErrKind.FORBIDDEN -> MessageCard(stringResource(R.string.ef_closed), stringResource(R.string.ef_closed_text))
                    r.code == 404 -> MessageCard(stringResource(R.string.ef_lot_missing), stringResource(R.string.ef_no_data_text))
                    else -> MessageCard(
                        stringResource(R.string.ef_unavailable), stringResource(R.string.ef_unavailable_text),
                        stringResource(R.string.action_retry), { attempt++ },
                    )
                }
                is Res.Ok -> EfLotBody(r.value, linkedLot(r.value.id), canEdit, onAdd, onOpenLot)
            }
        }
    }
}

/**
 * Body for a loaded lot. It emits its items straight into the caller's scrolling column, so each
 * card, button and banner below is a sibling spaced by the caller.
 */
@Composable
private fun EfLotBody(
    lot: EfLot,
    linked: Lot?,
    canEdit: Boolean,
    onAdd: suspend (EfLot) -> Pair<SaveOutcome, Long?>,
    onOpenLot: (Long) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // adding stops a second tap from starting another onAdd while one runs, and it drives the
    // button's spinner. message holds a string resource id and is keyed on lot.id, so a different
    // lot starts with no banner.
    var adding by remember { mutableStateOf(false) }
    var message by remember(lot.id) { mutableStateOf<Int?>(null) }
    if (lot.demo) Banner(stringResource(R.string.ef_lot_demo))
    AppCard {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // kindName from the data wins; only when it is null does the po flag choose between
            // the two built-in labels.
            Chip(lot.kindName ?: stringResource(if (lot.po) R.string.ef_kind_po else R.string.ef_kind_auc), Tone.ACCENT)
            if (lot.rep) Chip(stringResource(R.string.ef_tag_repeat), Tone.NEUTRAL)
            if (lot.chg) Chip(stringResource(R.string.ef_tag_changed), Tone.WARN)
            if (lot.steps.isNotEmpty()) Chip(stringResource(R.string.ef_tag_steps), Tone.NEUTRAL)
        }
        // Example: lot number 3 with a category name gives the head text for 3, then " · ", then
        // the category. With a null category only the head text remains.
        Caption(listOfNotNull(stringResource(R.string.ef_lot_head, "${lot.n}"), lot.catName).joinToString(" · "))
        Text(lot.d, color = Palette.ink, style = MaterialTheme.typography.bodyLarge)
        Text(Fmt.rubKop(lot.p), color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
        // Each bound is kept only when Fmt.efrsbDate gives a non-blank string. A lot with only an
        // end date shows just the "to" part, and with neither date the caption is skipped.
        val bids = listOfNotNull(
            Fmt.efrsbDate(lot.af).takeIf { it.isNotBlank() }?.let { stringResource(R.string.ef_from_date, it) },
            Fmt.efrsbDate(lot.at).takeIf { it.isNotBlank() }?.let { "${stringResource(R.string.ef_to)} $it" },
        )
        if (bids.isNotEmpty()) Caption(stringResource(R.string.ef_when_bids, bids.joinToString(" ")))
        Fmt.efrsbDate(lot.dt).takeIf { it.isNotBlank() }?.let { Caption(stringResource(R.string.ef_when_trade, it)) }
    }

    // Add to my lots, or open the club lot already made from this one.
    when {
        // A linked club lot takes priority over adding, even for a user who can edit. A user with
        // no link who cannot edit gets no button at all.
        linked != null -> PrimaryButton(stringResource(R.string.ef_open_mine), { onOpenLot(linked.id) })
        canEdit -> PrimaryButton(
            stringResource(R.string.ef_add),
            {
                // The flag is set before launching, so a tap that arrives before the coroutine
                // finishes is ignored.
                if (!adding) {
                    adding = true
                    message = null
                    scope.launch {
                        // Destructuring gives the save outcome and the id of the created lot, if
                        // any.
                        val (outcome, newId) = onAdd(lot)
                        adding = false
                        // On success no banner is shown. A real id navigates straight to the new
                        // lot; a null or zero id leaves the screen as it is.
                        if (outcome == SaveOutcome.SAVED) {
                            // A new lot with no id yet shows up through linkedLot once the list reloads.
                            if (newId != null && newId != 0L) onOpenLot(newId)
                        } else {
                            // Every outcome other than SAVED becomes a banner below the button,
                            // and adding is already cleared, so the user can tap again.
                            message = addMessage(outcome)
                        }
                    }
                }
            },
            loading = adding,
        )
    }
    message?.let { Banner(stringResource(it)) }

    AppCard {
        InfoRow(stringResource(R.string.ef_f_start), Fmt.rubKop(lot.p))
        // The deposit is shown as money, with a percentage appended only when depp is present. The
        // stored percentage is divided by 100 before Fmt.pct formats it, and the step row below
        // does the same.
        lot.dep?.let { dep ->
            InfoRow(stringResource(R.string.ef_f_dep), Fmt.rubKop(dep) + (lot.depp?.let { " · ${Fmt.pct(it / 100)}" } ?: ""))
        }
        lot.st?.let { st -> InfoRow(stringResource(R.string.ef_f_step), Fmt.rubKop(st) + (lot.stp?.let { " · ${Fmt.pct(it / 100)}" } ?: "")) }
        // Only the exact value "Public" maps to the open-form label; any other non-null value is
        // shown as closed.
        lot.pf?.let { InfoRow(stringResource(R.string.ef_f_kind), stringResource(if (it == "Public") R.string.ef_pf_open else R.string.ef_pf_closed)) }
        lot.pl?.takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_place), it) }
        lot.tn.takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_tn), it) }
        lot.msg.takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_msg), it) }
        Fmt.efrsbDate(lot.pub, withTime = false).takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_date), it) }
        // The debtor row is always present. It shows the name when non-blank, otherwise a
        // hidden-citizen label when bp is set, otherwise a no-data label.
        InfoRow(
            stringResource(R.string.ef_f_debtor),
            lot.bn?.takeIf { it.isNotBlank() } ?: stringResource(if (lot.bp) R.string.ef_citizen_hidden else R.string.ef_no_data),
        )
        lot.caseNo?.takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_case), it) }
        lot.rn?.takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_region), it) }
        (lot.clsn ?: lot.cls)?.takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.ef_f_cls), it) }
        Caption(stringResource(R.string.ef_facts_note))
    }

    // The steps section appears only when the lot has price steps. Each row passes its number,
    // both dates without time, and the step price into one formatted string.
    if (lot.steps.isNotEmpty()) {
        SectionTitle(stringResource(R.string.ef_steps_title))
        AppCard {
            lot.steps.forEach { s ->
                Text(
                    stringResource(
                        R.string.ef_step_row, s.n,
                        Fmt.efrsbDate(s.from, withTime = false), Fmt.efrsbDate(s.to, withTime = false), Fmt.rubKop(s.price),
                    ),
                    color = Palette.ink, style = MaterialTheme.typography.bodyMedium,
                )
            }
            Caption(stringResource(R.string.ef_steps_note))
        }
    }
    // The protocol text is shown as is, and the whole section is left out when it is null or
    // blank.
    lot.prt?.takeIf { it.isNotBlank() }?.let {
        SectionTitle(stringResource(R.string.ef_prt_title))
        AppCard {
            Text(it, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
            Caption(stringResource(R.string.ef_prt_note))
        }
    }

    // History events are rendered in list order, one card each.
    if (lot.history.isNotEmpty()) {
        SectionTitle(stringResource(R.string.ef_history))
        lot.history.forEach { EfEventCard(it) }
    }
    // The link button appears only for a non-blank url, which is passed to openInApp with the
    // current context.
    lot.url?.takeIf { it.isNotBlank() }?.let { url ->
        SecondaryButton(stringResource(R.string.ef_open_fedresurs), { ctx.openInApp(url) })
    }
}

/**
 * Maps a failed save outcome to banner text. Any outcome not listed falls back to the generic
 * server error.
 */
private fun addMessage(o: SaveOutcome): Int = when (o) {
    SaveOutcome.TRIAL_LIMIT -> R.string.ef_add_trial
    SaveOutcome.READ_ONLY -> R.string.save_read_only
    SaveOutcome.CONFLICT -> R.string.save_conflict
    SaveOutcome.NOT_DEPLOYED -> R.string.save_not_deployed
    SaveOutcome.NETWORK -> R.string.err_network
    else -> R.string.err_server
}

/**
 * One history event: a title with flags, a date and message-number line, status lines, the price,
 * the winner, and one row per changed field.
 */
@Composable
private fun EfEventCard(e: EfEvent) {
    AppCard {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the title the remaining width, so the chips sit at the end of the
            // row.
            Text(e.type, color = Palette.ink, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            if (e.cancelled) Chip(stringResource(R.string.ef_cancelled), Tone.RED)
            if (e.interested) Chip(stringResource(R.string.ef_interested), Tone.NEUTRAL)
        }
        // Example: a dated event with number 15 gives the date, " · ", then the numbered-message
        // text. An event with a blank number shows just the date.
        val meta = listOfNotNull(
            Fmt.efrsbDate(e.at).takeIf { it.isNotBlank() },
            e.no.takeIf { it.isNotBlank() }?.let { stringResource(R.string.ef_msg_no, it) },
        )
        if (meta.isNotEmpty()) Caption(meta.joinToString(" · "))
        // Both the raw status and the localized result label are shown. Blanks are dropped and
        // identical texts appear once, so a status equal to the label is not repeated.
        listOfNotNull(e.status, efResult(e.state)?.let { stringResource(it) }).filter { it.isNotBlank() }.distinct().forEach {
            Text(it, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
        }
        e.price?.let { Text(Fmt.rubKop(it), color = Palette.ink, style = MaterialTheme.typography.titleSmall) }
        e.winner?.takeIf { it.isNotBlank() }?.let { Caption(stringResource(R.string.ef_winner, it)) }
        // Each change is a row labeled by its field name, showing old → new as formatted by
        // diffValue.
        e.diff.forEach { d -> InfoRow(d.f, "${diffValue(d, d.old)} → ${diffValue(d, d.new)}") }
    }
}

/** Значение изменения: деньги (копейки) — рублями, остальное как есть; пусто — «—». */
private fun diffValue(d: EfDiff, v: JsonElement?): String {
    // A missing value, or a JSON object or array, shows a dash. JsonNull is a JsonPrimitive whose
    // content is the text null, and the last line turns that into a dash too.
    val p = v as? JsonPrimitive ?: return "—"
    // Money values are kopecks. When the primitive parses as a whole number it is formatted as
    // rubles; otherwise it falls through to plain text.
    if (d.money) p.longOrNull?.let { return Fmt.rubKop(it) }
    return p.content.takeIf { it.isNotBlank() && it != "null" } ?: "—"
}
