/*
 * Builds the data tab of a lot as a vertical run of cards and buttons, from readiness at the top
 * to the open-web block at the bottom. Each optional block appears only when its callback is
 * non-null or its lot field holds a usable value. The readiness result is the only state kept
 * across recompositions.
 */
package ru.jallario.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.LotHealth
import ru.jallario.app.domain.Times
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.openInApp
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.theme.Palette

@Composable
internal fun DataTab(
    lot: Lot,
    user: UserInfo,
    onOpenWeb: () -> Unit,
    onEdit: (() -> Unit)?,
    analogs: (@Composable () -> Unit)?,
    onEfrsbLot: ((Long) -> Unit)?,
    onLead: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    // The lot and user are the remember keys, so LotHealth.readiness runs again only when one of
    // them changes, not on every recomposition; its second argument is whether the user's profile
    // is full.
    val ready = remember(lot, user) { LotHealth.readiness(lot, user.isFull) }

    AppCard(padding = 10.dp) {
        ReadinessSection(
            ready = ready
        )
    }

    // With a null onEdit no edit button is drawn at all.
    onEdit?.also { edit ->
        SecondaryButton(stringResource(R.string.edit_title), edit)
    }

    // Строки без значения в список фактов не попадают
    val facts = listOfNotNull(
        Labels.property(lot.type)?.let { stringResource(R.string.data_type) to stringResource(it) },
        lot.caseNo.takeIf { it.isNotBlank() }?.let { stringResource(R.string.data_case) to it },
        lot.debtor?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.data_debtor) to it },
        lot.organizer?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.data_organizer) to it },
        lot.etp?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.data_etp) to it },
        lot.auctionNo.takeIf { it.isNotBlank() }?.let { stringResource(R.string.data_auction_no) to it },
        lot.lotNo.takeIf { it.isNotBlank() }?.let { stringResource(R.string.data_lot_no) to it },
        Times.parseLocal(lot.deadline)?.let { stringResource(R.string.data_deadline) to Fmt.dayMonthTime(it) },
        // Дату осмотра показываем, только если строка не короче полной даты
        lot.viewDate?.takeIf { it.length >= 10 }
            ?.let { stringResource(R.string.data_view_date) to Fmt.isoDate(it) },
        lot.startPrice.takeIf { it > 0 }
            ?.let { stringResource(R.string.data_start_price) to Fmt.rub(it) },
    )
    // When every fact is filtered out, the card is skipped entirely rather than drawn empty. For
    // example, a lot with no type label, blank or null text fields, an unparseable deadline, a
    // view date shorter than 10 characters and a start price of 0 yields no facts and no card.
    if (facts.isNotEmpty()) AppCard(spacing = 0.dp) {
        InfoRows(facts)
    }

    // Notes that are null or only whitespace produce no card.
    lot.notes?.takeIf { it.isNotBlank() }?.also { notes ->
        AppCard {
            Text(
                stringResource(R.string.data_notes),
                style = MaterialTheme.typography.titleSmall,
                color = Palette.ink,
            )
            Text(notes, style = MaterialTheme.typography.bodyMedium, color = Palette.ink)
        }
    }

    val efrsbLot = lot.efrsbLot
    // The button needs both a positive id and a handler; an id of 0 or a null onEfrsbLot hides it.
    // The click passes lot.efrsbLot to the handler.
    if (efrsbLot > 0 && onEfrsbLot != null) SecondaryButton(
        stringResource(R.string.data_open_efrsb_card),
        { efrsbLotClick(lot, onEfrsbLot) },
    )

    // The caller's analogs content is placed between the ЕФРСБ card button and the external links.
    if (analogs != null) analogs()

    // Внешние ссылки — только https
    lot.efrsb?.takeIf { it.startsWith("https://") }?.also { url ->
        SecondaryButton(stringResource(R.string.data_open_efrsb), { ctx.openInApp(url) })
    }
    // The same https rule applies here: an http address or a null etpUrl means no button.
    lot.etpUrl?.takeIf { it.startsWith("https://") }?.also { url ->
        SecondaryButton(stringResource(R.string.data_open_etp), { ctx.openInApp(url) })
    }

    // The order block (title, text and its button) appears only when onLead is given.
    onLead?.also { lead ->
        AppCard {
            DataOrderSection(lead)
        }
    }

    // This tinted card is always drawn last, whatever else the lot holds.
    AppCard(containerColor = Palette.accentTint, borderColor = Palette.accentLine) {
        DataDocsSection(
            onOpenWeb = onOpenWeb
        )
    }
}
