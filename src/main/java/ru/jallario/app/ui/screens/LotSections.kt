/*
 * Builds the lot screen's sections inside a ColumnScope and maps save outcomes to string
 * resources. Each section composable only renders and passes clicks to the callbacks it receives,
 * so it holds no state. calcMessage and statusMessage each return their own text for SAVED and
 * send every other outcome to commonMessage, so both report failures with the same strings.
 */
package ru.jallario.app.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.SaveOutcome
import ru.jallario.app.domain.Readiness
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.ReadinessBlock
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.missingText
import ru.jallario.app.ui.theme.Palette

/** Блок готовности; при недостающих полях — подпись с их перечнем через запятую. */
@Composable
internal fun ColumnScope.ReadinessSection(ready: Readiness) {
    ReadinessBlock(ready, Modifier, 6)
    if (ready.fields.isNotEmpty()) {
        // Each missing field becomes its text via missingText, and the texts are joined, so two
        // missing fields give "A, B" as the ready_fields argument; with no missing fields the
        // caption is skipped.
        val names = ready.fields.map { missingText(it) }
        Caption(stringResource(R.string.ready_fields, names.joinToString(", ")))
    }
}

/** Строки-пары «подпись — значение» через [InfoRow]; у последней строки отмечен признак last. */
@Composable
internal fun ColumnScope.InfoRows(rows: List<Pair<String, String?>>) {
    // With three rows last is 2, so only the third row gets last = true; an empty list gives -1
    // and draws nothing.
    val last = rows.lastIndex
    rows.forEachIndexed { i, (label, value) -> InfoRow(label, value, last = i == last) }
}

/**
 * Hands the lot's efrsbLot value to the callback as it is.
 */
internal fun efrsbLotClick(lot: Lot, onEfrsbLot: (Long) -> Unit) = onEfrsbLot(lot.efrsbLot)

/** Блок «Оформить заказ»: заголовок, пояснение и второстепенная кнопка заявки. */
@Composable
internal fun ColumnScope.DataOrderSection(onLead: () -> Unit) {
    Text(
        stringResource(R.string.data_order_title),
        style = MaterialTheme.typography.titleSmall,
        color = Palette.ink,
    )
    Caption(stringResource(R.string.data_order_text))
    SecondaryButton(stringResource(R.string.data_order), onLead)
}

/** Блок документов: заголовок, пояснение и главная кнопка «Открыть на сайте». */
@Composable
internal fun ColumnScope.DataDocsSection(onOpenWeb: () -> Unit) {
    Text(
        stringResource(R.string.data_docs_title),
        style = MaterialTheme.typography.titleSmall,
        color = Palette.ink,
    )
    Caption(stringResource(R.string.data_docs_text))
    PrimaryButton(stringResource(R.string.data_open_web), onOpenWeb)
}

/** Текст итога сохранения расчёта; при ошибке берёт общий текст. */
@StringRes
internal fun calcMessage(o: SaveOutcome): Int {
    return when (o) {
        // Only SAVED gets the calculation-specific text.
        SaveOutcome.SAVED -> R.string.calc_saved
        else -> commonMessage(o)
    }
}

/** Подпись успеха сохранения статуса; при ошибке берёт общий текст. */
@StringRes
internal fun statusMessage(o: SaveOutcome): Int {
    return when (o) {
        // Only SAVED gets the status-specific text; everything else matches what calcMessage
        // shows.
        SaveOutcome.SAVED -> R.string.status_saved
        else -> commonMessage(o)
    }
}

/** Общие исходы записи; так [calcMessage] и [statusMessage] ловят одни и те же ошибки теми же ресурсами. */
@StringRes
private fun commonMessage(o: SaveOutcome): Int = when (o) {
    // Any outcome not listed in these branches gets err_server.
    SaveOutcome.CONFLICT -> R.string.save_conflict
    SaveOutcome.NOT_DEPLOYED -> R.string.save_not_deployed
    SaveOutcome.READ_ONLY -> R.string.save_read_only
    SaveOutcome.NETWORK -> R.string.err_network
    else -> R.string.err_server
}
