/*
 * Renders one lot's card as a scrolling column. It shows a status picker, the title and metadata,
 * then either the calculation form with its result and factor breakdown or the notes editor. After
 * those come the checklist, deal result, history, drafts, documents and document generation cards.
 * Edits live in a local `fields` copy seeded from the lot. Saving, status changes and import run
 * as suspend callbacks in the screen's coroutine scope. Any string resource id a callback returns
 * becomes the on-screen message.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jallario.app.R
import ru.jallario.app.domain.CalcResult
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.compute
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.theme.Palette
import ru.jallario.app.ui.theme.golos

/**
 * The order here is the order of the dropdown entries. Each code is shown through Labels.status
 * and compared with lot.status to highlight the current one.
 */
private val STATUSES = listOf("STUDY","CALC","APPROVED","BID","WON","LOST","DROPPED")

/** Карточка лота: расчёт, характеристики, статус, заметка, история изменений. */
@Suppress("UNUSED_EXPRESSION")
@Composable
fun LotScreen(
    vm: LotViewModel,
    factors: List<Factor>,
    history: List<HistoryEntry>,
    onCalcChanged: () -> Unit,
    onSaveCalc: suspend (CalcFields) -> Int?,
    onStatus: suspend (String) -> Int?,
    onTakeAll: suspend () -> Result<AuctionProto>,
) {
    val lot = vm.lot
    // Keyed on the lot's updatedAt, so a newer copy of the lot discards unsaved edits and rebuilds
    // the fields from it. With no lot, empty(factors) seeds the form.
    var fields by remember(lot?.updatedAt) {
        mutableStateOf(lot?.let { fromLot(it, factors) } ?: empty(factors))
    }
    var tab by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<Int?>(null) }
    var statusMenu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // All remembered state is declared above this return, so it exists whether or not a lot is
    // present.
    if (lot == null) {
        Text(stringResource(R.string.lot_missing), color = Palette.muted)
        return
    }

    // The money result is shown only when both sale price and area are set. Price falls back to
    // 0.0 so ResultHeader always gets a number.
    val filled = fields.priceSale != null && fields.area != null
    // Recomputed on every recomposition, so the result always follows the current unsaved fields
    // rather than the saved lot.
    val result = compute(fields)
    val price = fields.priceSale ?: 0.0

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.bg)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(vertical = 12.dp),
    ) {
        item { LotHeader(lot, vm) }
        item {
            Box {
                // The button only toggles statusMenu; the menu below reads the same flag.
                StatusButton(lot, statusMenu, { statusMenu = it })
                DropdownMenu(expanded = statusMenu, onDismissRequest = { statusMenu = false }) {
                    // Choosing an entry closes the menu at once. When onStatus completes, its
                    // returned id, or null, replaces the message.
                    STATUSES.forEach { s ->
                        DropdownMenuItem(
                            text = { Text(stringResource(Labels.status(s)), color = if (s == lot.status) Palette.accent else Palette.ink) },
                            onClick = {
                                statusMenu = false
                                scope.launch { message = onStatus(s) }
                            },
                        )
                    }
                }
            }
        }
        item {
            Text(lot.title, style = MaterialTheme.typography.titleMedium, color = Palette.ink)
        }
        item { MetaLine(lot) }

        // The import button appears only on the calculation tab and only when the lot has a
        // non-blank sourceUrl.
        if (tab == 0 && !lot.sourceUrl.isNullOrBlank()) {
            item { ImportTpButton(onTakeAll, onCalcChanged) }
        }

        if (tab == 0) {
            // Each edit replaces the whole fields value, clears the previous message and notifies
            // the caller that the calculation changed.
            item { CalcFormCard(fields, factors) { fields = it; message = null; onCalcChanged() } }
            item { ResultHeader(result, price, filled) }
            item { FactorsCard(result, factors, price) }
            item { SaveButton(saving, filled) {
                // The flag is raised before the coroutine starts and lowered after onSaveCalc
                // returns. SaveButton sees the busy state for the whole save.
                saving = true
                scope.launch {
                    message = onSaveCalc(fields)
                    saving = false
                }
            } }
            // message is a string resource id. The !! is needed because a delegated var cannot be
            // smart-cast after the null check.
            if (message != null) {
                item { Text(stringResource(message!!), color = Palette.accent, style = MaterialTheme.typography.bodySmall) }
            }
        } else {
            // The notes editor writes into the same fields object. Saving here sends notes and
            // calculation values together through onSaveCalc.
            item { NotesCard(fields) { fields = it; message = null; onCalcChanged() } }
            item { SaveButton(saving, filled) {
                saving = true
                scope.launch {
                    message = onSaveCalc(fields)
                    saving = false
                }
            } }
        }
        item { ChecklistCard(vm) }
        item { DealResultCard(vm) }
        item { HistoryCard(history, vm.editedBy, lot) }
        item { DraftsCard(vm) }
        item { DocsCard(vm, scope) }
        item { DocGenCard(vm) }
        item { Spacer(Modifier.height(8.dp)) }
    }
}

/**
 * Shows the computed maximum price and whether the lot passes. Until the form is filled, it shows
 * a prompt instead of numbers.
 */
@Composable
private fun ResultHeader(result: CalcResult, price: Double, filled: Boolean) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Palette.accent)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.calc_max_label), color = Palette.onAccentMuted, style = MaterialTheme.typography.bodySmall)
        if (!filled) {
            Text(stringResource(R.string.calc_fill_sale), color = Color.White, style = MaterialTheme.typography.titleMedium)
        } else {
            Text(Fmt.rub(result.maxPrice), color = Color.White,
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = golos))
            // diff is the gap between maximum and sale price. With max 900,000 and price
            // 1,000,000, diff is −100,000, so the fail text negates it and shows 100,000. Which
            // text appears depends on result.pass, not on the sign of diff.
            val diff = result.maxPrice - price
            val msg =
                if (result.pass) stringResource(R.string.calc_pass, Fmt.rub(diff))
                else stringResource(R.string.calc_fail, Fmt.rub(-diff))
            Text(msg,
                color = if (result.pass) Palette.greenOnDark else Palette.redOnDark,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
