/*
 * Reminder settings UI that holds no state of its own. The switches show settings exactly as
 * given, and each change calls onSave with a copy that alters only that one field. The caller must
 * pass the saved settings back in for a switch to change position; until it does, the switch keeps
 * showing the old value. NotifPermissionSheet is a separate body for a sheet that asks for
 * notification permission, and it only forwards its allow and later taps.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Настройки напоминаний: три переключателя (каждый сразу сохраняется), разрешение, пример. */
@Composable
fun NotifScreen(
    settings: ReminderSettings,
    permitted: Boolean,
    onGrantPermission: () -> Unit,
    onSave: (ReminderSettings) -> Unit,
    onTestReminder: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.notif_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The grant card shows only while permission is missing. The switches stay editable
            // either way, so settings can be chosen before permission is given.
            if (!permitted) {
                MessageCard(
                    stringResource(R.string.notif_off_title), stringResource(R.string.notif_off_text),
                    stringResource(R.string.notif_allow), onGrantPermission,
                )
            }
            AppCard {
                SwitchRow(stringResource(R.string.notif_periods), stringResource(R.string.notif_periods_sub), settings.periods) {
                    // copy keeps deadlines and lessons as they are. For example, turning periods
                    // off from all-on saves periods=false, deadlines=true, lessons=true.
                    onSave(settings.copy(periods = it))
                }
                SwitchRow(stringResource(R.string.notif_deadlines), stringResource(R.string.notif_deadlines_sub), settings.deadlines) {
                    onSave(settings.copy(deadlines = it))
                }
                SwitchRow(stringResource(R.string.notif_lessons), stringResource(R.string.notif_lessons_sub), settings.lessons) {
                    onSave(settings.copy(lessons = it))
                }
            }
            Caption(stringResource(R.string.notif_limit))
            // The sample button calls onTestReminder directly, whatever permitted is.
            SecondaryButton(stringResource(R.string.notif_sample), onTestReminder)
        }
    }
}

@Composable
private fun SwitchRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Title and subtitle take the leftover width through weight 1, so the switch keeps its own
    // size at the end of the row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
            Caption(sub)
        }
        // onCheckedChange receives the new value, the opposite of checked, and passes it straight
        // to the row's caller.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = Palette.accent, uncheckedTrackColor = Palette.track),
        )
    }
}

/** Содержимое листа с вопросом о разрешении на уведомления. */
@Composable
fun NotifPermissionSheet(onAllow: () -> Unit, onSkip: () -> Unit) {
    // navigationBarsPadding comes before the bottom padding, so the buttons clear the system
    // navigation bar and then keep 16 dp more below them.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).navigationBarsPadding().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.ask_title), color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.ask_text), color = Palette.ink, style = MaterialTheme.typography.bodyLarge)
        // Allow is the primary action and later is the secondary one; each button only calls its
        // callback.
        PrimaryButton(stringResource(R.string.ask_allow), onAllow)
        SecondaryButton(stringResource(R.string.ask_later), onSkip)
    }
}
