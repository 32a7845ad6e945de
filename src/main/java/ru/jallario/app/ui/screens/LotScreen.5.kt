/*
 * Builds form pieces for the lot screen. CostField shows one cost from the CalcFields costs map,
 * keyed by item code, and on every edit it hands a fresh copy of CalcFields to the caller, which
 * holds the state. TwoFields places two field slots side by side.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.jallario.app.domain.CostItem
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.ThousandsTransformation

@Composable
private fun CostField(item: CostItem, f: CalcFields, onChange: (CalcFields) -> Unit) {
    // A code missing from costs shows as an empty field.
    val value = f.costs[item.code] ?: ""
    AppTextField(
        value = value,
        onValueChange = { t -> onChange(f.copy(costs = f.costs + (item.code to digits(t)))) },
        label = stringResource(Labels.cost(item)),
        keyboard = KeyboardType.Number,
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
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { first() }
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { second() }
    }
}

/** Только цифры, не более 12 знаков. */
private fun digits(s: String) = s.filter(Char::isDigit).take(12)

/** Цифры, запятая и точка, не более 6 знаков. */
private fun decimal(s: String) = s.filter { it.isDigit() || it == ',' || it == '.' }.take(6)
