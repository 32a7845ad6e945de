/*
 * Two Compose screens for the «Ещё» tab and the profile it links to. Neither does navigation,
 * logout or deletion itself: each of these is a callback from the caller. MoreScreen builds a
 * fixed list of MoreEntry values on each composition and draws each one through MoreRow as a
 * tappable card. ProfileScreen shows the user's details and runs the account-deletion request
 * through three state flags in order. confirm opens a dialog, sending disables the request button
 * while onDeleteTicket suspends, and sent replaces the button with a banner once that call
 * returns. Demo mode swaps the banner and the logout label, and hides deletion.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.jallario.app.R
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.Labels
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Вкладка «Ещё»: пункты-переходы, кабинет на сайте и выход (из демо — «Выйти из демо»). */
@Composable
fun MoreScreen(
    user: UserInfo,
    demo: Boolean,
    onMaterials: () -> Unit,
    onSupport: () -> Unit,
    onNotif: () -> Unit,
    onProfile: () -> Unit,
    onLogout: () -> Unit,
    onOpenWeb: () -> Unit,
    onPartner: () -> Unit,
) {
    // Six entries in display order. Each holds the title and subtitle string resources, the icon
    // drawable and the callback its card runs on tap, so a new row needs only one more line here.
    val entries = listOf(
        MoreEntry(R.string.more_materials, R.string.more_materials_sub, R.drawable.ic_doc, onMaterials),
        MoreEntry(R.string.more_support, R.string.more_support_sub, R.drawable.ic_support, onSupport),
        MoreEntry(R.string.more_notif, R.string.more_notif_sub, R.drawable.ic_bell, onNotif),
        MoreEntry(R.string.more_profile, R.string.more_profile_sub, R.drawable.ic_lock, onProfile),
        MoreEntry(R.string.more_partner, R.string.more_partner_sub, R.drawable.ic_doc_check, onPartner),
        MoreEntry(R.string.more_web, R.string.more_web_sub, R.drawable.ic_news, onOpenWeb),
    )
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        // No back action is passed here, unlike ProfileScreen, which hands its onBack to the same
        // TopBar.
        TopBar(stringResource(R.string.tab_more), onBack = null)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (demo) Banner(stringResource(R.string.banner_demo))
            // The name card appears only when the name is non-null and not blank. A user without a
            // name sees the entries directly, with no access-level caption either.
            user.name?.takeIf { it.isNotBlank() }?.let {
                AppCard {
                    Text(it, color = Palette.ink, style = MaterialTheme.typography.titleMedium)
                    Caption(stringResource(Labels.level(user.accessLevel, user.role)))
                }
            }
            entries.forEach { MoreRow(it) }
            // Both labels lead to the same onLogout, so what leaving the demo does is decided by
            // the caller.
            SecondaryButton(stringResource(if (demo) R.string.more_exit_demo else R.string.more_logout), onLogout)
        }
    }
}

@Composable
private fun MoreRow(entry: MoreEntry) {
    // The whole card is the tap target, so the icon and the chevron need no click handlers of
    // their own.
    AppCard(onClick = entry.onClick) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both icons pass a null content description, so screen readers announce only the
            // title and subtitle.
            Icon(painterResource(entry.icon), null, Modifier.size(22.dp), tint = Palette.accent)
            // Weight 1 gives the text column all the width left after the two fixed-size icons,
            // which keeps the chevron at the right edge.
            Column(Modifier.weight(1f)) {
                Text(stringResource(entry.title), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                Caption(stringResource(entry.sub))
            }
            Icon(painterResource(R.drawable.ic_chevron_right), null, Modifier.size(18.dp), tint = Palette.muted)
        }
    }
}

/**
 * Профиль: имя, уровень, срок доступа, версия; выход; запрос на удаление аккаунта
 * (подтверждение → [onDeleteTicket], служебное обращение; затем — сообщение об отправке).
 */
@Composable
fun ProfileScreen(
    user: UserInfo,
    isDemo: Boolean,
    versionLabel: String,
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onDeleteTicket: suspend () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // confirm and sending use plain remember and reset if the screen is recreated. sent uses
    // rememberSaveable, so the sent banner survives recreation and the request button is not
    // offered again.
    var confirm by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    var sent by rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.more_profile), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (isDemo) Banner(stringResource(R.string.banner_demo))
            AppCard {
                // A missing or blank name shows a dash rather than an empty value.
                InfoRow(stringResource(R.string.profile_name), user.name?.takeIf { it.isNotBlank() } ?: "—")
                InfoRow(stringResource(R.string.profile_access), stringResource(Labels.level(user.accessLevel, user.role)))
                // The access-until row is left out entirely when Fmt.isoDate yields a blank string
                // for accessUntil.
                Fmt.isoDate(user.accessUntil).takeIf { it.isNotBlank() }?.let { InfoRow(stringResource(R.string.profile_until), it) }
                InfoRow(stringResource(R.string.profile_version), versionLabel)
            }
            SecondaryButton(stringResource(if (isDemo) R.string.more_exit_demo else R.string.more_logout), onLogout)
            // A demo has no account to delete.
            if (!isDemo) {
                if (sent) {
                    Banner(stringResource(R.string.profile_delete_sent))
                } else {
                    // The button is disabled while a request is in flight, so the dialog cannot be
                    // reopened to send a second one.
                    TextButton(onClick = { confirm = true }, enabled = !sending) {
                        Text(stringResource(R.string.profile_delete), color = Palette.red)
                    }
                    Caption(stringResource(R.string.profile_delete_text))
                }
            }
        }
    }
    // The dialog is drawn outside the columns so it overlays the whole screen. Dismissing it or
    // tapping cancel only clears confirm and sends nothing.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(stringResource(R.string.profile_delete_title)) },
            text = { Text(stringResource(R.string.profile_delete_text)) },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    sending = true
                    scope.launch {
                        // The dialog is already closed before the launch. sent is set only after
                        // onDeleteTicket returns, so the banner appears once the request has
                        // finished.
                        onDeleteTicket()
                        sending = false
                        sent = true
                    }
                }) { Text(stringResource(R.string.profile_delete_confirm), color = Palette.red) }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}
