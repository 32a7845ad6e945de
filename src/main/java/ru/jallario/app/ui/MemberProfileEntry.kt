/*
 * Builds the member profile screen and the notification permission sheet, turning repository,
 * navigation and permission actions into plain callbacks for shared UI components.
 * MemberProfileScreen remembers each callback against the inputs it captures and hands them to
 * ProfileScreen. The sheet content and its dismiss handler both launch markNotifAskedLater in the
 * caller's scope. The Allow button also launches markNotifAskedAgain and then requests the
 * permission.
 */
package ru.jallario.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jallario.app.AppContainer
import ru.jallario.app.BuildConfig
import ru.jallario.app.R
import ru.jallario.app.data.Auth
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.UserInfo
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.screens.ProfileScreen
import ru.jallario.app.ui.theme.Palette

@Composable
internal fun MemberProfileScreen(
    user: UserInfo,
    member: Auth.Member,
    backStack: NavBackStack<NavKey>,
    repo: ClubRepository,
    scope: CoroutineScope,
    context: Context,
    key: ProfileKey,
) {
    // Resolved here because stringResource only works during composition, so the suspend ticket
    // lambda captures the finished text.
    val deletionText = stringResource(R.string.profile_delete_ticket)
    // Joins name and code as "name (code)", so both show up on the profile.
    val versionLabel = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    // Keyed on backStack so recomposition reuses one lambda. On an empty stack removeLastOrNull
    // returns null and removes nothing.
    val onBack: () -> Unit = remember(backStack) { { backStack.removeLastOrNull() } }
    val onLogout: () -> Unit = remember(repo) { { repo.logout() } }
    // Left as suspend so ProfileScreen runs it in its own coroutine; keyed on deletionText so a
    // changed string resource yields a fresh lambda.
    val onDeleteTicket: suspend () -> Unit = remember(repo, deletionText) { { SendServiceSupportAction(repo, deletionText).invoke() } }
    // Unlike onDeleteTicket, this opens the web cabinet in the given scope, so the caller does not
    // wait.
    val onDeleteAccount: () -> Unit = remember(scope, context, repo) { OpenWebAction(scope, context, repo) }
    ProfileScreen(
        user = user,
        isDemo = member.demo,
        versionLabel = versionLabel,
        onBack = onBack,
        onLogout = onLogout,
        onDeleteTicket = onDeleteTicket,
        onDeleteAccount = onDeleteAccount,
    )
}

// Called when the notification permission sheet is dismissed.
private fun onMemberNotificationSheetDismissed(scope: CoroutineScope, container: AppContainer) {
    // Launching lets the dismiss callback return at once. It records the same state as the sheet's
    // Later button.
    scope.launch { markNotifAskedLater(container) }
}

@Composable
private fun ColumnScope.MemberNotificationPermissionSheetContent(
    scope: CoroutineScope,
    container: AppContainer,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    permitted: MutableState<Boolean>,
) {
    // The horizontal padding comes first, then the navigation bar inset, then 16dp more, so the
    // buttons sit 16dp above the system bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.ask_title), color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.ask_text), color = Palette.ink, style = MaterialTheme.typography.bodyLarge)
        PrimaryButton(stringResource(R.string.ask_allow), {
            // The mark runs in its own coroutine, and the permission request on the next line does
            // not wait for it. Nothing fixes which of the two finishes first.
            scope.launch { markNotifAskedAgain(container) }
            requestPermission(permissionLauncher, permitted)
        })
        // This only launches the mark. Nothing in this button closes the sheet.
        SecondaryButton(stringResource(R.string.ask_later), {
            scope.launch { markNotifAskedLater(container) }
        })
    }
}
