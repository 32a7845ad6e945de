/*
 * Draws the calculator tab of a lot screen. It shows text fields bound to a CalcFields value and a
 * summary read from a CalcResult computed outside this function. It holds no state of its own:
 * each edit copies f with one field replaced and hands the copy to onChange. The caller must store
 * that copy and supply a fresh result, or the fields and the figures drift apart. The set of cost
 * fields and the notes shown depend on user.isFull(), and the save and reset controls depend on
 * changed and canEdit.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.CalcResult
import ru.jallario.app.domain.CostItem
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.Segmented
import ru.jallario.app.ui.theme.Palette

@Composable
private fun CalcTab(
    f: CalcFields, result: CalcResult, user: UserInfo, changed: Boolean,
    onChange: (CalcFields) -> Unit, onReset: () -> Unit, canEdit: Boolean, saving: Boolean,
    onSave: () -> Unit,
) {
    // input is derived once per composition. Its price and isFilled() feed the header and decide
    // whether the stress card appears further down.
    val input = f.toInput()
    ResultHeader(result, input.price, input.isFilled())

    // === Параметры лота ===
    TwoFields(
        first = {
            AppTextField(f.price, { onChange(f.copy(price = it)) }, stringResource(R.string.calc_price), keyboardType = KeyboardType.Decimal)
        },
        second = {
            AppTextField(f.company, { onChange(f.copy(company = it)) }, stringResource(R.string.calc_company))
        },
    )

    // === Расходы ===
    val costLabel =
        stringResource(ru.jallario.app.R.string.calc_costs);
    Text(costLabel, style = MaterialTheme.typography.titleSmall, color = Palette.ink, modifier = Modifier.padding(top = 4.dp))
    // Which cost items are listed depends on user.isFull(). For a user who is not full, the note
    // at the end of this section explains the shorter list.
    val costs = CostItem.available(user.isFull())
    // Cost fields are laid out two per row. For example, five items give rows of 2, 2 and 1.
    costs.chunked(2).forEach { rowItems ->
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            rowItems.forEach { item ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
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
    if (!user.isFull()) {
        val fullNote = stringResource(ru.jallario.app.R.string.calc_full_note);
        Caption(fullNote)
    }

    // === Налог ===
    TwoFields(
        first = {
            AppTextField(f.vat, { onChange(f.copy(vat = it)) }, stringResource(R.string.calc_vat), keyboardType = KeyboardType.Decimal)
        },
        second = {
            AppTextField(f.turnover, { onChange(f.copy(turnover = it)) }, stringResource(R.string.calc_turnover), keyboardType = KeyboardType.Decimal)
        },
    )
    val taxLabel =
        stringResource(ru.jallario.app.R.string.calc_tax);
    Text(taxLabel, style = MaterialTheme.typography.labelMedium, color = Palette.muted)
    // Only the exact string "INCOME" selects the second segment. Any other taxBase, including an
    // empty one, shows profit as selected. Picking index 0 writes "PROFIT".
    Segmented(
        listOf(
            stringResource(R.string.calc_tax_profit),
            stringResource(R.string.calc_tax_income)
        ),
        selected = if (f.taxBase == "INCOME") 1 else 0,
        onChange = { onChange(f.copy(taxBase = if (it == 0) "PROFIT" else "INCOME")) },
    )
    AppTextField(f.taxRate, { onChange(f.copy(taxRate = it)) }, stringResource(R.string.calc_tax_rate), keyboardType = KeyboardType.Decimal)

    // === Прибыль ===
    AppCard(padding = 0.dp) {
        Text(
            stringResource(R.string.calc_summary),
            style = MaterialTheme.typography.labelMedium,
            color = Palette.muted
        )
        // A null profitable means there is no result yet, so a caption replaces the bar and the
        // breakdown rows.
        if (result.profitable == null) {
            Caption(stringResource(R.string.calc_summary_empty))
        } else {
            ProfitBar(result, modifier = Modifier.padding(top = 8.dp))
            PfRow(stringResource(R.string.calc_total_costs), Money.rub(result.totalCosts))
            PfRow(stringResource(R.string.calc_vat_amount), Money.rub(result.vatAmount))
            PfRow(stringResource(R.string.calc_pfr_amount), Money.rub(result.pfrAmount))
            PfRow(stringResource(R.string.calc_base), Money.rub(result.taxBase))
            PfRow(stringResource(R.string.calc_tax_amount), Money.rub(result.taxAmount))
        }
    }

    // === Стресс-тест ===
    if (input.isFilled() && input.price > 0) StressCard(input, user.isFull())

    // Save appears only when there are unsaved changes and editing is allowed. While saving is
    // true, the button shows its loading state.
    if (changed && canEdit) {
        val btnLabel =
            stringResource(ru.jallario.app.R.string.calc_save);
        PrimaryButton(btnLabel, onSave, loading = saving)
    }
    // This caption always shows. Its text says whether changes can be saved or stay local.
    Caption(
        if (canEdit) stringResource(R.string.calc_save_note) else stringResource(R.string.calc_local_note),
    )
    // Reset is offered only after a change. Restoring the fields is left to the caller's onReset.
    if (changed) {
        TextButton(onReset) { Icon(Icons.Filled.Refresh, stringResource(R.string.do_reset)); Text(stringResource(R.string.do_reset)) }
    }
}
