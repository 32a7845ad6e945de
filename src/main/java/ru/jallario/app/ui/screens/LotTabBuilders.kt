/*
 * Builds the card contents of the periods tab and the money tab body. planSummary shows the price
 * ladder and its note, periodsSummary the pp figures and the user's maximum price;
 * PeriodsTab wraps each in its card. MoneyTab breaks a price down into the deposit, the remainder,
 * the costs and the total from a Lot, CalcInput and CalcResult. Rows are added only when their
 * values apply.
 */
package ru.jallario.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.CalcResult
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.PriceLadder
import ru.jallario.app.ui.components.ladderNote
import ru.jallario.app.ui.theme.Palette
import ru.jallario.app.data.PpSettings
import ru.jallario.app.domain.PpPlan

// Period and money tab builders.
// Each tab lays out its rows of labelled values inside a card.

@Composable
internal fun planSummary(plan: PpPlan) {
    Text(
        stringResource(R.string.ladder_title),
        color = Palette.ink,
        style = MaterialTheme.typography.titleMedium,
    )
    PriceLadder(plan, false)
    Text(ladderNote(plan), color = Palette.ink, style = MaterialTheme.typography.bodyMedium)
}

@Composable
internal fun periodsSummary(pp: PpSettings, input: CalcInput, result: CalcResult) {
    InfoRow(stringResource(R.string.pp_start), Fmt.rub(pp.start))
    InfoRow(
        stringResource(R.string.pp_step),
        stringResource(R.string.pp_step_value, Fmt.numberInput(pp.step), pp.days),
    )
    // The cutoff row is drawn only for a positive pp.cutoff, so a value of zero or less hides
    // it.
    if (pp.cutoff > 0.0) {
        InfoRow(stringResource(R.string.pp_cutoff), Fmt.rub(pp.cutoff))
    }
    // result.maxPrice is shown only when input.isFilled is true, and placeholder text is
    // shown otherwise.
    InfoRow(
        stringResource(R.string.agenda_your_max),
        if (input.isFilled) Fmt.rub(result.maxPrice)
        else stringResource(R.string.agenda_no_calc),
        strong = true,
    )
}

@Composable
internal fun MoneyTab(lot: Lot, input: CalcInput, result: CalcResult) {
    val deposit = lot.deposit
    AppCard(elevation = 0.dp) {
        InfoRow(stringResource(R.string.money_price), Fmt.rub(input.price))
        // The deposit and remainder rows appear only for a positive deposit.
        if (deposit > 0.0) {
            // With a price of 1 000 000 and a deposit of 200 000, the rest is 800 000. A deposit
            // above the price is clamped to 0.
            InfoRow(stringResource(R.string.money_deposit), Fmt.rub(deposit))
            // Сколько вносить сверх уже внесённого задатка, чтобы оплатить цену.
            InfoRow(stringResource(R.string.money_rest), Fmt.rub((input.price - deposit).coerceAtLeast(0.0)))
        }
        InfoRow(stringResource(R.string.money_costs), Fmt.rub(result.costs))
        // The total comes from result.invested and is not summed from the rows above.
        InfoRow(stringResource(R.string.money_total), Fmt.rub(result.invested), strong = true)
    }

    AppCard {
        Text(
            stringResource(R.string.money_note),
            color = Palette.ink,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
