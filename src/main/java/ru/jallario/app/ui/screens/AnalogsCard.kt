/*
 * Shows a card of comparable past lots ("analogs") for a lot, plus the analogs' open auctions, and
 * lets the user choose how wide and how deep the search goes. AnalogsCard holds the chosen scope,
 * years, retry counter and loaded result. A LaunchedEffect calls the caller's `load` whenever any
 * of them changes and stores the result. The result is then handed to AnalogsBody, which renders
 * statistics, a start-price comparison, per-year rows, examples through AnalogExample, and open
 * lots through AnalogOpenLot. Prices from the analogs are formatted with `Fmt.shortKop`, while the
 * lot's own start price goes through `Fmt.rub`.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.EfAnalogs
import ru.jallario.app.data.EfExample
import ru.jallario.app.data.EfOpenLot
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Res
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.theme.Palette
import kotlin.math.abs
import kotlin.math.roundToInt

/** Варианты охвата поиска (код → подпись) и глубины в годах. */
private val SCOPES = listOf("region" to R.string.an_scope_region, "all" to R.string.an_scope_all)
private val YEARS = listOf(1, 2, 3)

/** Меньше проданных — оценка ненадёжна. */
private const val FEW_DEALS = 5

/**
 * Аналоги лота из ЕФРСБ: охват и глубина поиска, статистика (сделки, медиана, диапазон, цена к
 * начальной, срок, ликвидность), сравнение с начальной ценой лота, по годам, примеры и открытые
 * торги по аналогам ([onOpenAnalog] — id лота реестра). [load] — (охват, лет).
 */
@Composable
fun AnalogsCard(lot: Lot, load: suspend (String, Int) -> Res<EfAnalogs>, onOpenAnalog: (Long) -> Unit) {
    // Keyed by `lot.id`, so scope and years survive configuration changes but fall back to
    // "region" and 2 years when a different lot is shown.
    var scope by rememberSaveable(lot.id) { mutableStateOf("region") }
    var years by rememberSaveable(lot.id) { mutableIntStateOf(2) }
    // Bumping `attempt` is how Retry restarts the effect even though scope and years are
    // unchanged.
    var attempt by remember { mutableIntStateOf(0) }
    var res by remember { mutableStateOf<Res<EfAnalogs>?>(null) }
    // No search runs while the title is blank or still equals the placeholder literal, because
    // there is nothing to match analogs against.
    val titled = lot.title.isNotBlank() && lot.title != "Новый лот"
    // A change to any key cancels the running load and starts a new one. A fresh `load` instance
    // from the caller also restarts it.
    LaunchedEffect(load, scope, years, attempt) {
        if (!titled) return@LaunchedEffect
        // Clearing first makes the card show the loading caption instead of the previous scope's
        // numbers while the new request runs.
        res = null
        res = load(scope, years)
    }
    AppCard {
        Text(stringResource(R.string.an_title), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        if (!titled) {
            Caption(stringResource(R.string.an_need_title))
            return@AppCard
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            SCOPES.forEach { (code, label) ->
                Chip(stringResource(label), if (code == scope) Tone.ACCENT else Tone.NEUTRAL, modifier = Modifier.clickable { scope = code })
            }
            YEARS.forEach { y ->
                Chip(stringResource(R.string.an_years, y), if (y == years) Tone.ACCENT else Tone.NEUTRAL, modifier = Modifier.clickable { years = y })
            }
        }
        // A null result means loading. FORBIDDEN shows a plain "unavailable" caption with no
        // retry. Any other error offers Retry, which increments `attempt`.
        when (val r = res) {
            null -> Caption(stringResource(R.string.an_loading))
            is Res.Err -> if (r.kind == ErrKind.FORBIDDEN) {
                Caption(stringResource(R.string.an_unavailable))
            } else {
                Caption(stringResource(R.string.an_error))
                TextButton(onClick = { attempt++ }) { Text(stringResource(R.string.action_retry), color = Palette.accent) }
            }
            is Res.Ok -> AnalogsBody(lot, r.value, onOpenAnalog)
        }
        Caption(stringResource(R.string.an_note))
    }
}

@Composable
private fun AnalogsBody(lot: Lot, a: EfAnalogs, onOpenAnalog: (Long) -> Unit) {
    if (a.demo) Caption(stringResource(R.string.an_demo))
    val det = a.detected
    // Null parts are dropped and a year of 0 or below is removed. Blank strings are then filtered,
    // so category "Cars", brand "X", year 0 and a blank region give "Cars, X".
    val found = listOfNotNull(
        det.catName, det.brand, det.model,
        det.year.takeIf { it > 0 }?.toString(), det.regionName,
    ).filter { it.isNotBlank() }
    Caption(if (found.isEmpty()) stringResource(R.string.an_detected_none) else stringResource(R.string.an_detected, found.joinToString(", ")))
    a.criteria?.takeIf { it.isNotBlank() }?.let { Caption(stringResource(R.string.an_criteria, it)) }
    if (a.tier > 0) Caption(stringResource(R.string.an_tier, a.tier))
    // With no closed deals, examples or open lots, only the "none" message is shown and the
    // statistics below are skipped.
    if (a.closed == 0 && a.examples.isEmpty() && a.openLots.isEmpty()) {
        Text(stringResource(R.string.an_none), color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
        Caption(stringResource(R.string.an_none_hint))
        return
    }
    Caption(stringResource(R.string.an_closed, a.closed))
    InfoRow(stringResource(R.string.an_k_deals), "${a.sold}")
    InfoRow(stringResource(R.string.an_k_median), a.price.median?.let { Fmt.shortKop(it.toLong()) } ?: stringResource(R.string.an_k_median_none))
    val p25 = a.price.p25
    val p75 = a.price.p75
    // The interquartile range is shown only when both quartiles are present.
    if (p25 != null && p75 != null) InfoRow(stringResource(R.string.an_k_range), "${Fmt.shortKop(p25.toLong())} – ${Fmt.shortKop(p75.toLong())}")
    InfoRow(stringResource(R.string.an_k_ratio), a.ratio.median?.let { Fmt.pct(it) } ?: stringResource(R.string.an_k_ratio_none))
    InfoRow(
        stringResource(R.string.an_k_days),
        a.days.median?.let { pluralStringResource(R.plurals.days, it.roundToInt(), it.roundToInt()) } ?: stringResource(R.string.an_k_days_none),
    )
    a.liquidity?.let { InfoRow(stringResource(R.string.an_k_liq), Fmt.pct(it)) }
    if (a.single > 0) InfoRow(stringResource(R.string.an_k_single), "${a.single}")
    // Fewer than FEW_DEALS sold analogs adds a caption that the estimate is unreliable.
    if (a.sold < FEW_DEALS) Caption(stringResource(R.string.an_few))

    // The lot's start price (roubles) against the analogs' median (kopecks).
    val median = a.price.median
    // Requiring both values to be positive keeps the division below away from zero.
    if (median != null && median > 0 && lot.startPrice > 0) {
        Text(stringResource(R.string.an_cmp_level), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        InfoRow(stringResource(R.string.an_cmp_start), Fmt.rub(lot.startPrice))
        InfoRow(stringResource(R.string.an_cmp_median), Fmt.shortKop(median.toLong()))
        // Multiplying roubles by 100 gives kopecks. For a start of 1,200,000 roubles and a median
        // of 100,000,000 kopecks, this is 120,000,000 / 100,000,000 - 1 = 0.2, so the text reads
        // "higher" with a 20% figure.
        val diff = lot.startPrice * 100 / median - 1
        Caption(
            when {
                // A difference under 5% either way counts as the same level. Otherwise the sign
                // picks higher or lower, and the text shows the absolute percentage.
                abs(diff) < 0.05 -> stringResource(R.string.an_cmp_same)
                diff > 0 -> stringResource(R.string.an_cmp_higher, Fmt.pct(diff))
                else -> stringResource(R.string.an_cmp_lower, Fmt.pct(-diff))
            },
        )
    }

    if (a.dynamics.isNotEmpty()) {
        Text(stringResource(R.string.an_by_year), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        Caption(stringResource(R.string.an_by_year_note))
        a.dynamics.forEach { y -> Caption(stringResource(R.string.an_year_row, y.year, y.sold, Fmt.shortKop(y.median))) }
    }
    if (a.examples.isNotEmpty()) {
        Text(stringResource(R.string.an_examples), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        a.examples.forEach { AnalogExample(it) }
    }
    if (a.openLots.isNotEmpty()) {
        Text(stringResource(R.string.an_open), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        // Each row opens the registry lot by its own id.
        a.openLots.forEach { AnalogOpenLot(it) { onOpenAnalog(it.id) } }
    }
}

/**
 * Shows one sold or closed analog: its description, a " · "-joined line of result, price, share of
 * start, days and single-bidder mark, then registry number and date.
 */
@Composable
private fun AnalogExample(e: EfExample) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(e.d, color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
        val price = e.price
        val start = e.start
        val line = listOfNotNull(
            efResult(e.state)?.let { stringResource(it) },
            price?.let { Fmt.shortKop(it) },
            if (price != null && start != null && start > 0) stringResource(R.string.an_of_start, Fmt.pct(price.toDouble() / start)) else null,
            e.days?.let { pluralStringResource(R.plurals.days, it.toInt(), it.toInt()) },
            if (e.single) stringResource(R.string.an_single_one) else null,
        )
        // The caption is omitted entirely when every part is missing.
        if (line.isNotEmpty()) Caption(line.joinToString(" · "))
        val meta = listOfNotNull(e.rn?.takeIf { it.isNotBlank() }, Fmt.efrsbDate(e.at, withTime = false).takeIf { it.isNotBlank() })
        if (meta.isNotEmpty()) Caption(meta.joinToString(" · "))
    }
}

/**
 * Shows one open auction among the analogs. The whole row is clickable, and the accent-coloured
 * title marks it as a link.
 */
@Composable
private fun AnalogOpenLot(o: EfOpenLot, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(o.d, color = Palette.accent, style = MaterialTheme.typography.bodyMedium)
        // The parts are an optional public-offer label, the price, the bid deadline (only when the
        // formatted date is non-blank) and a non-blank registry number.
        val meta = listOfNotNull(
            if (o.po) stringResource(R.string.ef_kind_po) else null,
            o.p?.let { Fmt.shortKop(it) },
            Fmt.efrsbDate(o.at).takeIf { it.isNotBlank() }?.let { stringResource(R.string.ef_bids_until, it) },
            o.rn?.takeIf { it.isNotBlank() },
        )
        if (meta.isNotEmpty()) Caption(meta.joinToString(" · "))
    }
}
