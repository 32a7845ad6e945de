/*
 * Renders the lot calculator tab as a column of editable input fields, followed by a results card
 * and a stress-test card. Every edit is pushed upward as a new CalcFields copy. CalcTab holds no
 * state of its own: the caller owns the fields and must pass in the CalcInput and CalcResult
 * derived from them, so the figures shown refresh only when the caller recomputes them. StressCard
 * reuses that same CalcInput and colours itself by the sign of the stressed profit.
 */
package ru.jallario.app.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import ru.jallario.app.R
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.CalcResult
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.Stress
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppSegmented
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.ThousandsTransformation
import ru.jallario.app.ui.theme.Palette

@Composable
private fun CalcTab(f: CalcFields, onChange: (CalcFields) -> Unit, input: CalcInput, result: CalcResult) {
    // Each edit passes through digits or decimal before it is copied into the fields.
    // ThousandsTransformation changes only how price and sale are displayed, not the stored text.
    AppTextField(
        value = f.price,
        onValueChange = { onChange(f.copy(price = digits(it))) },
        label = stringResource(R.string.calc_price),
        keyboardKind = KeyboardType.Number,
        visualTransformation = ThousandsTransformation,
    )
    AppTextField(
        value = f.sale,
        onValueChange = { onChange(f.copy(sale = digits(it))) },
        label = stringResource(R.string.calc_sale),
        keyboardKind = KeyboardType.Number,
        visualTransformation = ThousandsTransformation,
    )
    AppTextField(
        value = f.roi,
        onValueChange = { onChange(f.copy(roi = decimal(it))) },
        label = stringResource(R.string.calc_roi),
        keyboardKind = KeyboardType.Decimal,
    )
    AppTextField(
        value = f.term,
        onValueChange = { onChange(f.copy(term = decimal(it))) },
        label = stringResource(R.string.calc_term),
        keyboardKind = KeyboardType.Decimal,
    )
    AppSegmented(
        items = listOf(stringResource(R.string.calc_mode_roi), stringResource(R.string.calc_mode_income)),
        selected = if (f.mode == "INCOME") 1 else 0,
        onSelected = { next: Int -> onChange(f.copy(mode = if (next == 1) "INCOME" else "PROFIT")) },
    )
    AppTextField(
        value = f.lo,
        onValueChange = { onChange(f.copy(lo = decimal(it))) },
        label = stringResource(R.string.field_lo),
        keyboardKind = KeyboardType.Decimal,
        suffix = "₽/кг",
        capitalize = false,
    )

    // The figures come from result as given; this card does no arithmetic and only formats rubles
    // and percentages.
    AppCard {
        InfoRow(stringResource(R.string.calc_invested), Fmt.rub(result.invested))
        InfoRow(stringResource(R.string.calc_tax_sum), Fmt.rub(result.tax))
        InfoRow(stringResource(R.string.calc_profit), Fmt.rub(result.profit))
        InfoRow(stringResource(R.string.calc_roi_result), Fmt.pct(result.roi))
        InfoRow(stringResource(R.string.calc_annual), Fmt.pct(result.annual), accent = true)
    }

    // full = true is forwarded to Stress.of together with the same input that the results were
    // built from.
    StressCard(input, full = true)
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
            stringResource(R.string.stress_text, Fmt.rub(input.sale * 0.85), Fmt.rub(s.profit), Fmt.pct(s.annual)),
            style = MaterialTheme.typography.bodyMedium, color = Palette.ink
        )
        Caption(stringResource(if (ok) R.string.stress_ok else R.string.stress_bad), color = if (ok) Palette.green else Palette.red)
    }
}
