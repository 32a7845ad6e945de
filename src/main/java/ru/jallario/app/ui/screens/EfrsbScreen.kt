/*
 * Shows the register as two tabs over EfrsbViewModel. The overview decides the error and loading
 * states, the demo banner and the tab switch, then EfLots or EfStats fills the column. EfLots
 * reads the current query from the view model. Each search edit or chip pick sends a copy of that
 * query, with one field changed, through update, and the list, total, loading and error flags come
 * back from the view model. Category and region choices are built from the overview's counts, so
 * those filters offer only what the overview lists.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.EfCount
import ru.jallario.app.data.EfLotBrief
import ru.jallario.app.data.EfOverview
import ru.jallario.app.data.ErrKind
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.Segmented
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/**
 * Реестр ЕФРСБ над [EfrsbViewModel]: сводка, затем лоты с поиском, фильтрами (статус, сортировка,
 * вид торгов, категория, регион) и дозагрузкой; вторая вкладка — статистика сводки.
 */
@Composable
fun EfrsbScreen(vm: EfrsbViewModel, onBack: () -> Unit, onOpen: (Long) -> Unit) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.ef_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The overview error is checked before the overview itself, so an error shows even
            // while an older overview is still held.
            val ov = vm.overview
            val err = vm.overviewError
            when {
                // Access to the register is checked by the server; a refusal is shown, not retried.
                err != null && err.kind == ErrKind.FORBIDDEN ->
                    MessageCard(stringResource(R.string.ef_closed), stringResource(R.string.ef_closed_text))
                // Any other overview failure offers a retry that calls load on the view model
                // again.
                err != null -> MessageCard(
                    stringResource(R.string.ef_unavailable), stringResource(R.string.ef_unavailable_text),
                    stringResource(R.string.action_retry), { vm.load() },
                )
                ov == null -> LoadingBlock()
                else -> {
                    if (ov.demo) Banner(stringResource(R.string.ef_demo))
                    Segmented(
                        listOf(stringResource(R.string.ef_view_lots), stringResource(R.string.ef_view_stats)),
                        vm.view,
                        { vm.view = it },
                    )
                    // Tab index 1 is statistics; any other index shows the lot list.
                    if (vm.view == 1) EfStats(ov) else EfLots(vm, ov, onOpen)
                }
            }
        }
    }
}

@Composable
private fun EfLots(vm: EfrsbViewModel, ov: EfOverview, onOpen: (Long) -> Unit) {
    // q is the query as read in this composition. Each callback copies it and changes one field,
    // keeping the others as they were in q.
    val q = vm.query
    // Only text edits ask the view model to debounce; chip picks update at once.
    AppTextField(q.q, { vm.update(q.copy(q = it), debounce = true) }, stringResource(R.string.ef_search))
    // The empty code stands for no filter, so the "all" option sets an empty status. The same
    // holds for kind, category and region.
    EfChoice(
        listOf("open" to stringResource(R.string.ef_status_open), "result" to stringResource(R.string.ef_status_result), "" to stringResource(R.string.ef_status_all)),
        q.status,
    ) { vm.update(q.copy(status = it)) }
    EfChoice(
        listOf(
            "deadline" to stringResource(R.string.ef_sort_deadline), "new" to stringResource(R.string.ef_sort_new),
            "cheap" to stringResource(R.string.ef_sort_cheap), "dear" to stringResource(R.string.ef_sort_dear),
        ),
        q.sort,
    ) { vm.update(q.copy(sort = it)) }
    EfChoice(
        listOf("" to stringResource(R.string.ef_kind_trade), "auc" to stringResource(R.string.ef_kind_auc), "po" to stringResource(R.string.ef_kind_po)),
        q.kind,
    ) { vm.update(q.copy(kind = it)) }
    // The "all" choice is placed before the overview's counts, so both rows always offer a way to
    // clear the filter.
    EfChoice(listOf("" to stringResource(R.string.ef_cat_all)) + countChoices(ov.cats), q.cat) { vm.update(q.copy(cat = it)) }
    EfChoice(listOf("" to stringResource(R.string.ef_region_all)) + countChoices(ov.regions), q.region) { vm.update(q.copy(region = it)) }

    // The total comes from the view model and may exceed the number of items loaded so far.
    Caption(stringResource(R.string.ef_found, vm.total))
    vm.items.forEach { EfBriefCard(it, ov) { onOpen(it.id) } }
    when {
        // The footer shows one state, checked in order: loading, error with retry, empty result,
        // or a load-more button.
        vm.listLoading -> LoadingBlock()
        // Retry resends the current query unchanged through update.
        vm.listError != null -> MessageCard(
            stringResource(R.string.ef_unavailable), stringResource(R.string.ef_unavailable_text),
            stringResource(R.string.action_retry), { vm.update(vm.query) },
        )
        // With the status filter on open, the empty message says there are no open lots instead of
        // nothing at all.
        vm.items.isEmpty() -> MessageCard(
            stringResource(if (q.status == "open") R.string.ef_nothing_open else R.string.ef_nothing),
            stringResource(R.string.ef_nothing_text),
        )
        // Example: with a total of 57 and 20 items loaded, the button shows and calls more. Once
        // all 57 are loaded, it disappears.
        vm.items.size < vm.total -> SecondaryButton(stringResource(R.string.ef_more), { vm.more() })
    }
}

/**
 * Turns counts into code-to-label pairs. Any entry whose key is null or blank is dropped, so it
 * never becomes a filter option.
 */
private fun countChoices(list: List<EfCount>): List<Pair<String, String>> =
    list.mapNotNull { c -> c.k?.takeIf { it.isNotBlank() }?.let { it to c.name } }

/** Ряд чипов-вариантов; выбранный — акцентный. */
@Composable
private fun EfChoice(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) {
    // The row scrolls sideways, so long option lists stay on one line.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping the already selected chip does nothing, so picking the current option never
        // sends an update.
        options.forEach { (code, label) ->
            Chip(label, if (code == selected) Tone.ACCENT else Tone.NEUTRAL, modifier = Modifier.clickable { if (code != selected) onPick(code) })
        }
    }
}

@Composable
private fun EfBriefCard(lot: EfLotBrief, ov: EfOverview, onClick: () -> Unit) {
    // The whole card is clickable; the caller opens the lot by its id.
    AppCard(onClick = onClick) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Chip(stringResource(if (lot.po) R.string.ef_kind_po else R.string.ef_kind_auc), Tone.ACCENT)
            // steps is a count here, and any positive count adds the steps tag.
            if (lot.steps > 0) Chip(stringResource(R.string.ef_tag_steps), Tone.NEUTRAL)
            // A known result code adds a chip, green only for sold. Unknown codes make efResult
            // return null, so no chip is shown.
            efResult(lot.res)?.let { Chip(stringResource(it), if (lot.res == "sold") Tone.GREEN else Tone.NEUTRAL) }
        }
        // The category key is resolved through the overview's name map; a key missing from the map
        // shows no caption.
        lot.cat?.let { ov.catNames[it] }?.let { Caption(it) }
        Text(lot.d, color = Palette.ink, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Text(Fmt.shortKop(lot.p), color = Palette.ink, style = MaterialTheme.typography.titleMedium)
        // Region, bid deadline and deposit are joined with " · ". Each is left out when absent or
        // blank, and the caption is skipped if none remain.
        val meta = listOfNotNull(
            lot.rn?.takeIf { it.isNotBlank() },
            Fmt.efrsbDate(lot.at).takeIf { it.isNotBlank() }?.let { stringResource(R.string.ef_bids_until, it) },
            lot.dep?.let { stringResource(R.string.ef_meta_dep, Fmt.shortKop(it)) },
        )
        if (meta.isNotEmpty()) Caption(meta.joinToString(" · "))
        // The place line is shown when non-blank. Below it comes the debtor: the name, or a
        // generic citizen label when the name is blank and bp is set, and no line when neither
        // applies.
        lot.pl?.takeIf { it.isNotBlank() }?.let { Caption(stringResource(R.string.ef_meta_place, it)) }
        (lot.bn?.takeIf { it.isNotBlank() } ?: if (lot.bp) stringResource(R.string.ef_citizen) else null)
            ?.let { Caption(stringResource(R.string.ef_meta_debtor, it)) }
    }
}

/** Код итога торгов → подпись. */
internal fun efResult(code: String?): Int? = when (code) {
    "sold" -> R.string.ef_res_sold
    "failed" -> R.string.ef_res_failed
    "refused" -> R.string.ef_res_refused
    "kept" -> R.string.ef_res_kept
    "cancelled" -> R.string.ef_res_cancelled
    else -> null
}

@Composable
private fun EfStats(ov: EfOverview) {
    // The totals are Ints widened to Long for Fmt.int.
    AppCard {
        InfoRow(stringResource(R.string.ef_kpi_lots), Fmt.int(ov.totals.lots.toLong()))
        InfoRow(stringResource(R.string.ef_kpi_open), Fmt.int(ov.totals.open.toLong()))
        InfoRow(stringResource(R.string.ef_kpi_po), Fmt.int(ov.totals.po.toLong()))
        InfoRow(stringResource(R.string.ef_kpi_result), Fmt.int(ov.totals.withResult.toLong()))
        // The last publication date is shown only when it formats to a non-blank string.
        Fmt.efrsbDate(ov.lastPub).takeIf { it.isNotBlank() }?.let { Caption(stringResource(R.string.ef_last_pub, it)) }
    }
    // Each count list gets its own card. EfCounts returns early for an empty list, so an absent
    // section leaves no empty card.
    EfCounts(R.string.ef_st_regions, R.string.ef_st_regions_sub, ov.regions)
    EfCounts(R.string.ef_st_kind, R.string.ef_st_kind_sub, ov.kinds)
    EfCounts(R.string.ef_st_results, R.string.ef_st_results_sub, ov.results)
    EfCounts(R.string.ef_st_trade, R.string.ef_st_trade_sub, ov.tradeResults)
    EfCounts(R.string.ef_st_places, R.string.ef_st_places_sub, ov.places)
    // Each ratio value goes to Fmt.pct as is, with no division.
    if (ov.ratio.isNotEmpty()) {
        AppCard {
            Text(stringResource(R.string.ef_st_ratio), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
            Caption(stringResource(R.string.ef_st_ratio_sub))
            ov.ratio.forEach { InfoRow(it.name, Fmt.pct(it.r)) }
        }
    }
    if (ov.catStats.isNotEmpty()) {
        AppCard {
            Text(stringResource(R.string.ef_st_cats_title), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
            Caption(stringResource(R.string.ef_st_cat_sub))
            ov.catStats.forEach { c ->
                Text(c.name, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                // Sold and closed counts fill one formatted string. Average price and days appear
                // only when present; the single count is always shown.
                InfoRow(stringResource(R.string.ef_st_sold), stringResource(R.string.ef_st_sold_v, c.sold, c.closed))
                c.avgPrice?.let { InfoRow(stringResource(R.string.ef_st_avg), Fmt.shortKop(it)) }
                c.days?.let { InfoRow(stringResource(R.string.ef_st_days), "$it") }
                InfoRow(stringResource(R.string.ef_st_single), "${c.single}")
            }
            Caption(stringResource(R.string.ef_st_cats_note))
        }
    }
    Caption(stringResource(R.string.ef_facts_note))
}

@Composable
private fun EfCounts(title: Int, sub: Int, list: List<EfCount>) {
    // An empty list renders nothing, not even the title.
    if (list.isEmpty()) return
    AppCard {
        Text(stringResource(title), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        Caption(stringResource(sub))
        list.forEach { InfoRow(it.name, Fmt.int(it.n.toLong())) }
    }
}
