/*
 * Renders the detail screen for one lot. It shows a top bar, then either a not-found card or a
 * header (status chip with change menu, auction and region chips, title, health lamp, tab
 * switcher), followed by a scrolling body for the selected tab. Editable calculation fields live
 * in CalcFields state seeded from the lot's stored calc. On every recomposition they are turned
 * into a CalcInput and run through Calc.compute, so every tab shows the live, unsaved figures.
 * Saving and status changes call the suspend callbacks in the composition's coroutine scope and
 * show the returned outcome's message as a banner.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.SaveOutcome
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.Calc
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.LotHealth
import ru.jallario.app.domain.Times
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.Lamp
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.Segmented
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.components.lightText
import ru.jallario.app.ui.theme.Palette

/**
 * These indices follow the order of labels given to Segmented, so its selected index is stored in
 * tab as is; any value other than 0, 1 or 2 reaches the data tab through the else branch.
 */
const val TAB_CALC = 0
const val TAB_PERIODS = 1
const val TAB_MONEY = 2
const val TAB_DATA = 3

/**
 * Codes offered in the status menu, in this order; each is passed unchanged to onStatus and to
 * Labels.status for its label.
 */
private val STATUSES = listOf("STUDY", "CALC", "APPROVED", "BID", "WON", "LOST", "DROPPED")

/**
 * Экран «Лот»: табы «Расчёт» | «Сроки» | «Деньги» | «Данные».
 * Вкладка «Расчёт» — правка полей с живым пересчётом и сохранение.
 * «Отмена» возвращает поля к точке входа.
 */
@Composable
fun LotScreen(
    lot: Lot?,
    user: UserInfo,
    initialTab: Int,
    onBack: () -> Unit,
    onCalcChanged: () -> Unit,
    canEdit: Boolean = false,
    onSaveCalc: suspend (CalcInput) -> SaveOutcome = { SaveOutcome.FAILED },
    onStatus: suspend (String) -> SaveOutcome = { SaveOutcome.FAILED },
    onOpenWeb: () -> Unit = {},
    onEdit: (() -> Unit)? = null,
    analogs: (@Composable () -> Unit)? = null,
    onEfrsbLot: ((Long) -> Unit)? = null,
    onLead: (() -> Unit)? = null,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(Palette.paper),
    ) {
        TopBar(stringResource(R.string.lot_title), onBack)
        // For a null lot only the top bar and the not-found card are composed, so none of the
        // state below is created.
        if (lot == null) {
            Column(
                modifier = Modifier.padding(16.dp),
            ) {
                MessageCard(
                    stringResource(R.string.lot_not_found),
                    stringResource(R.string.lot_not_found_text),
                )
            }
        } else {
            // Rebuilt only when the lot object changes; it is the reference for both the dirty
            // check and Cancel.
            val fetched = remember(lot) { CalcInput.from(lot.calc) }
            // Keyed on lot.id and saved through CalcFields.Saver, so edits survive configuration
            // changes and a reload of the same lot, but are reset to the stored values when a
            // different lot id is shown.
            var fields by rememberSaveable(lot.id, stateSaver = CalcFields.Saver) { mutableStateOf(CalcFields.from(fetched)) }
            // Also keyed on lot.id, so initialTab applies only on first composition for a lot; a
            // later change of initialTab for the same lot does not switch tabs.
            var tab by rememberSaveable(lot.id) { mutableIntStateOf(initialTab) }
            val input = fields.toInput()
            // Not remembered, so each edit to fields recomputes the result for all tabs, with
            // user.isFull deciding the mode.
            val result = Calc.compute(input, user.isFull)
            // True whenever the edited fields differ, by CalcFields equality, from those rebuilt
            // from the stored calc.
            val dirty = fields != CalcFields.from(fetched)
            val scope = rememberCoroutineScope()
            var saving by remember { mutableStateOf(false) }
            // Holds the string resource id of the last outcome; null hides the banner, and the key
            // clears it when another lot is shown.
            var saveMsg by remember(lot.id) { mutableStateOf<Int?>(null) }
            var statusMenu by remember { mutableStateOf(false) }
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Статус: бейдж-меню смены статуса.
                    Box {
                        val statusText = stringResource(Labels.status(lot.status))
                        // With canEdit false the chip shows the bare status and is not clickable;
                        // otherwise the status is wrapped in the status_change_chip text and a tap
                        // opens the menu.
                        Chip(
                            if (canEdit) stringResource(R.string.status_change_chip, statusText) else statusText,
                            Labels.statusTone(lot.status),
                            modifier = Modifier.clickable(
                                enabled = canEdit,
                                onClickLabel = stringResource(R.string.status_change),
                            ) { statusMenu = true },
                        )
                        DropdownMenu(
                            expanded = statusMenu,
                            onDismissRequest = { statusMenu = false },
                            containerColor = Palette.card,
                        ) {
                            STATUSES.forEach { code ->
                                DropdownMenuItem(
                                    text = { Text(stringResource(Labels.status(code))) },
                                    onClick = {
                                        statusMenu = false
                                        scope.launch {
                                            // The menu closes before the call; the outcome's
                                            // message replaces any earlier banner, and saving is
                                            // not touched by status changes.
                                            saveMsg = statusMessage(onStatus(code))
                                        }
                                    },
                                )
                            }
                        }
                    }
                    // The auction chip appears only when Labels.auction returns a resource, and
                    // the region chip only for a non-blank region.
                    Labels.auction(lot.auctionType)?.let { Chip(stringResource(it), Tone.NEUTRAL) }
                    lot.region?.takeIf { it.isNotBlank() }?.let { Chip(it, Tone.NEUTRAL) }
                }
                Text(
                    text = lot.title.ifBlank { stringResource(R.string.lot_untitled) },
                    color = Palette.ink,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Лампа здоровья лота с причиной.
                val health = remember(lot, user) { LotHealth.light(lot, user.isFull, Times.nowMsk()) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Lamp(health.light, 9.dp)
                    Caption(lightText(health))
                }
                // Labels are in tab-constant order, so the index Segmented reports maps straight
                // to TAB_CALC through TAB_DATA.
                Segmented(
                    listOf(
                        stringResource(R.string.lot_tab_calc),
                        stringResource(R.string.lot_tab_periods),
                        stringResource(R.string.lot_tab_money),
                        stringResource(R.string.lot_tab_data),
                    ),
                    tab,
                    { tab = it },
                )
                // Shown whenever saveMsg is set, until an edit clears it or another lot is opened.
                saveMsg?.let { Banner(stringResource(it)) }
            }
            // The body scrolls on its own below the fixed header; imePadding comes before
            // verticalScroll so the scroll area shrinks above the keyboard.
            Column(
                modifier = Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (tab) {
                    TAB_CALC -> {
                        CalcTab(fields, result, user, dirty, {
                            // Every edit replaces the whole fields value, clears the previous save
                            // message and notifies onCalcChanged.
                            fields = it
                            saveMsg = null
                            onCalcChanged()
                        }, {
                            // Cancel restores the values rebuilt from the stored calc, which makes
                            // dirty false; any save message stays.
                            fields = CalcFields.from(fetched)
                        }, canEdit, saving, {
                            scope.launch {
                                saving = true
                                // The fields are read when the coroutine runs; saving is true only
                                // for the duration of the onSaveCalc call.
                                saveMsg = calcMessage(onSaveCalc(fields.toInput()))
                                saving = false
                            }
                        })
                    }
                    TAB_PERIODS -> {
                        PeriodsTab(lot, input, result, user)
                    }
                    TAB_MONEY -> {
                        MoneyTab(lot, input, result)
                    }
                    else -> {
                        // The edit action is passed only when canEdit is true, so the data tab
                        // receives null otherwise.
                        DataTab(lot, user, onOpenWeb, if (canEdit) onEdit else null, analogs, onEfrsbLot, onLead)
                    }
                }
                // Adds space below the last element of the scrolled content.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}
