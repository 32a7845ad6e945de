/*
 * Draws the calculator tab of a lot screen. It shows text fields bound to a CalcFields value and a
 * summary read from a CalcResult computed outside this function. It holds no state of its own:
 * each edit copies f with one field replaced and hands the copy to onChange. The caller must store
 * that copy and supply a fresh result, or the fields and the figures drift apart. The set of cost
 * fields and the notes shown depend on user.isFull, and the save and reset controls depend on
 * changed and canEdit.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.CalcResult
import ru.jallario.app.domain.CostItem
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.Stress
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.Segmented
import ru.jallario.app.ui.components.ThousandsTransformation
import ru.jallario.app.ui.theme.Golos
import ru.jallario.app.ui.theme.Palette

@Composable
internal fun CalcTab(
    f: CalcFields, result: CalcResult, user: UserInfo, changed: Boolean,
    onChange: (CalcFields) -> Unit, onReset: () -> Unit, canEdit: Boolean, saving: Boolean,
    onSave: () -> Unit,
) {
    // input is derived once per composition. Its price and isFilled feed the header and decide
    // whether the stress card appears further down.
    val input = f.toInput()
    ResultHeader(result, input.price, input.isFilled)

    // === Параметры лота ===
    // Each edit passes through digits or decimal before it is copied into the fields.
    // ThousandsTransformation changes only how price and sale are displayed, not the stored text.
    TwoFields(
        first = {
            AppTextField(
                value = f.price,
                onValueChange = { onChange(f.copy(price = digits(it))) },
                label = stringResource(R.string.calc_price),
                keyboardType = KeyboardType.Number,
                visualTransformation = ThousandsTransformation,
            )
        },
        second = {
            AppTextField(
                value = f.sale,
                onValueChange = { onChange(f.copy(sale = digits(it))) },
                label = stringResource(R.string.calc_sale),
                keyboardType = KeyboardType.Number,
                visualTransformation = ThousandsTransformation,
            )
        },
    )
    TwoFields(
        first = {
            AppTextField(
                value = f.roi,
                onValueChange = { onChange(f.copy(roi = decimal(it))) },
                label = stringResource(R.string.calc_roi),
                keyboardType = KeyboardType.Decimal,
            )
        },
        second = {
            AppTextField(
                value = f.term,
                onValueChange = { onChange(f.copy(term = decimal(it))) },
                label = stringResource(R.string.calc_term),
                keyboardType = KeyboardType.Decimal,
            )
        },
    )

    // === Расходы ===
    Text(stringResource(R.string.calc_costs), style = MaterialTheme.typography.titleSmall, color = Palette.ink, modifier = Modifier.padding(top = 4.dp))
    // Which cost items are listed depends on user.isFull. For a user who is not full, the note
    // at the end of this section explains the shorter list.
    val costs = CostItem.available(user.isFull)
    // Cost fields are laid out two per row. For example, five items give rows of 2, 2 and 1.
    costs.chunked(2).forEach { rowItems ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            rowItems.forEach { item ->
                Box(Modifier.weight(1f)) {
                    // CostField gets the whole f and onChange, so it writes its own value back
                    // through the same copy-and-report path as the other fields.
                    CostField(item, f, onChange)
                }
            }
            // When the count is odd, the last row holds one field. The weighted Spacer keeps that
            // field at half width, in line with the fields above it.
            if (rowItems.size == 1) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
    if (!user.isFull) {
        Caption(stringResource(R.string.calc_full_note))
    }

    // === Налог ===
    Text(stringResource(R.string.calc_tax), style = MaterialTheme.typography.labelMedium, color = Palette.muted)
    // Only the exact string "INCOME" selects the second segment. Any other taxBase, including an
    // empty one, shows profit as selected. Picking index 0 writes "PROFIT".
    Segmented(
        listOf(
            stringResource(R.string.calc_tax_profit),
            stringResource(R.string.calc_tax_income)
        ),
        selected = if (f.taxBase == CalcInput.TAX_INCOME) 1 else 0,
        onChange = { onChange(f.copy(taxBase = if (it == 0) CalcInput.TAX_PROFIT else CalcInput.TAX_INCOME)) },
    )
    AppTextField(f.taxRate, { onChange(f.copy(taxRate = it)) }, stringResource(R.string.calc_tax_rate), keyboardType = KeyboardType.Decimal)

    // === Прибыль ===
    // The figures come from result as given; this card does no arithmetic and only formats rubles
    // and percentages.
    AppCard {
        InfoRow(stringResource(R.string.calc_invested), Fmt.rub(result.invested))
        InfoRow(stringResource(R.string.calc_tax_sum), Fmt.rub(result.tax))
        InfoRow(stringResource(R.string.calc_profit), Fmt.rub(result.profit))
        InfoRow(stringResource(R.string.calc_roi_result), Fmt.pct(result.roi))
        InfoRow(stringResource(R.string.calc_annual), Fmt.pct(result.annual), accent = true)
    }

    // === Стресс-тест ===
    if (input.isFilled && input.price > 0) StressCard(input, user.isFull)

    // Save appears only when there are unsaved changes and editing is allowed. While saving is
    // true, the button shows its loading state.
    if (changed && canEdit) {
        PrimaryButton(stringResource(R.string.calc_save), onSave, loading = saving)
    }
    // This caption always shows. Its text says whether changes can be saved or stay local.
    Caption(
        if (canEdit) stringResource(R.string.calc_save_note) else stringResource(R.string.calc_local_note),
    )
    // Reset is offered only after a change. Restoring the fields is left to the caller's onReset.
    if (changed) {
        TextButton(onReset) { Icon(Icons.Filled.Refresh, stringResource(R.string.calc_reset)); Text(stringResource(R.string.calc_reset)) }
    }
}

// Стресс-тест: продажа на 15% дешевле.
@Composable
private fun StressCard(input: CalcInput, full: Boolean) {
    val s = Stress.of(input, full)
    // A stressed profit of exactly zero still counts as acceptable. Only a negative value switches
    // the container, border and caption to the red styling.
    val ok = s.profit >= 0
    AppCard(containerColor = if (ok) Palette.card else Palette.redTint, borderColor = if (ok) Palette.line else Palette.redTint) {
        Text(stringResource(R.string.stress_title), style = MaterialTheme.typography.titleSmall, color = Palette.ink)
        Text(
            stringResource(R.string.stress_text, Fmt.rub(input.sale * (1 - Stress.SALE_DROP)), Fmt.rub(s.profit), Fmt.pct(s.annual)),
            style = MaterialTheme.typography.bodyMedium, color = Palette.ink
        )
        Caption(stringResource(if (ok) R.string.stress_ok else R.string.stress_bad), color = if (ok) Palette.green else Palette.red)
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
                style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = Golos))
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

/*
 * Builds form pieces for the lot screen. CostField shows one cost from the CalcFields costs map,
 * keyed by item code, and on every edit it hands a fresh copy of CalcFields to the caller, which
 * holds the state. TwoFields places two field slots side by side.
 */
@Composable
private fun CostField(item: CostItem, f: CalcFields, onChange: (CalcFields) -> Unit) {
    // A code missing from costs shows as an empty field.
    val value = f.costs[item.code] ?: ""
    AppTextField(
        value = value,
        onValueChange = { t -> onChange(f.copy(costs = f.costs + (item.code to digits(t)))) },
        label = stringResource(Labels.cost(item)),
        keyboardType = KeyboardType.Number,
        visualTransformation = ThousandsTransformation,
    )
}

@Composable
private fun TwoFields(
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Equal weights split the width that is left after the 10 dp gap into two halves.
        Box(Modifier.weight(1f)) { first() }
        Box(Modifier.weight(1f)) { second() }
    }
}

/** Только цифры, не более 12 знаков. */
private fun digits(s: String) = s.filter(Char::isDigit).take(12)

/** Цифры, запятая и точка, не более 6 знаков. */
private fun decimal(s: String) = s.filter { it.isDigit() || it == ',' || it == '.' }.take(6)
