/*
 * Collects a lead or trial request through LeadViewModel and shows what follows it. LeadScreen
 * switches on the view model's state: the form, a sent notice, trial credentials, or a refusal.
 * LeadFields binds each field straight to a view model property and leaves validation, errors and
 * sending to submit. Trial mode changes the titles and the submit label and adds an e-mail field.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Коды потребности в заявке и их подписи, в порядке показа. */
private val NEEDS = listOf(
    "trial" to R.string.need_trial,
    "obuchenie" to R.string.need_edu,
    "podbor" to R.string.need_pick,
    "proverka" to R.string.need_check,
)

/** Заявка: форма, затем «отправлено», данные пробного доступа или отказ в нём. */
@Composable
fun LeadScreen(vm: LeadViewModel, onClose: () -> Unit, onAfterTrial: () -> Unit, onRegister: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        // The title depends on trial mode, while the close action is the same in every state.
        TopBar(stringResource(if (vm.isTrial) R.string.trial_title else R.string.lead_title), onClose)
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (val s = vm.state) {
                LeadState.Form -> LeadFields(vm)
                LeadState.Sent -> {
                    MessageCard(stringResource(R.string.lead_sent_title), stringResource(R.string.lead_sent_text))
                    Caption(stringResource(R.string.lead_hours))
                    SecondaryButton(stringResource(R.string.lead_to_showcase), onRegister)
                }
                is LeadState.Trial -> {
                    // The trial card shows the issued login and password, and the end date only
                    // when the state holds a non-blank one.
                    AppCard(spacing = 2.dp) {
                        Text(stringResource(R.string.trial_open_title), color = Palette.ink, style = MaterialTheme.typography.titleMedium)
                        Caption(stringResource(R.string.trial_open_text), Modifier.padding(bottom = 8.dp))
                        InfoRow(stringResource(R.string.trial_login), s.email)
                        InfoRow(stringResource(R.string.trial_password), s.password, strong = true)
                        if (s.until.isNotBlank()) InfoRow(stringResource(R.string.profile_until), Fmt.isoDate(s.until), last = true)
                    }
                    Caption(stringResource(R.string.trial_password_note))
                    // Entering goes through onAfterTrial, while the manual option just closes.
                    PrimaryButton(stringResource(R.string.trial_enter), onAfterTrial)
                    SecondaryButton(stringResource(R.string.trial_manual), onClose)
                }
                is LeadState.TrialRefused -> {
                    // A refused trial offers two ways on: closing, for users who already have an
                    // account, or going to the showcase.
                    AppCard { Text(stringResource(R.string.trial_used), color = Palette.ink, style = MaterialTheme.typography.titleMedium) }
                    SecondaryButton(stringResource(R.string.trial_has_account), onClose)
                    SecondaryButton(stringResource(R.string.lead_to_showcase), onRegister)
                }
            }
        }
    }
}

@Composable
private fun LeadFields(vm: LeadViewModel) {
    Caption(stringResource(R.string.lead_lead))
    AppCard {
        Text(stringResource(R.string.lead_need), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips follow the order of NEEDS, and tapping one sets its code. Exactly one chip is
            // highlighted when need matches a code, and none otherwise.
            NEEDS.forEach { (code, label) ->
                Chip(
                    stringResource(label),
                    if (vm.need == code) Tone.ACCENT else Tone.NEUTRAL,
                    modifier = Modifier.clickable { vm.need = code },
                )
            }
        }
        AppTextField(vm.name, { vm.name = it }, stringResource(R.string.lead_name))
        // The contact field uses the phone keyboard with no auto-capitalization.
        AppTextField(vm.contact, { vm.contact = it }, stringResource(R.string.lead_contact), KeyboardType.Phone, capitalize = false)
        Caption(stringResource(R.string.lead_contact_hint))
        // E-mail is asked only for a trial: the access is sent to it.
        if (vm.isTrial) {
            // The e-mail is trimmed on every edit, so leading and trailing spaces never stay in
            // it.
            AppTextField(vm.email, { vm.email = it.trim() }, stringResource(R.string.lead_email), KeyboardType.Email, capitalize = false)
            Caption(stringResource(R.string.lead_trial_note))
        }
        AppTextField(vm.message, { vm.message = it }, stringResource(R.string.lead_message))
        // The whole row toggles consent, so tapping the text works the same as tapping the box.
        Row(Modifier.fillMaxWidth().clickable { vm.consent = !vm.consent }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(vm.consent, { vm.consent = it })
            Text(stringResource(R.string.lead_consent), color = Palette.ink, style = MaterialTheme.typography.bodySmall)
        }
        // error is a string resource id set by the view model; null hides the line.
        vm.error?.let { Text(stringResource(it), color = Palette.red, style = MaterialTheme.typography.bodyMedium) }
        // The label follows trial mode, while submitting and its spinner are left to the view
        // model.
        PrimaryButton(
            stringResource(if (vm.isTrial) R.string.lead_submit_trial else R.string.lead_submit),
            { vm.submit() },
            loading = vm.loading,
        )
    }
    // The working-hours note is repeated below the form card.
    Caption(stringResource(R.string.lead_hours))
}
