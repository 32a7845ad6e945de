/*
 * Member-screen actions: notification permission, data refresh through ClubRepository, opening the
 * web cabinet, and back-stack navigation. Tab switches rebuild the stack from DashKey, lots are
 * pushed on top, and MemberBottomBar sends tab selection to openTab.
 */
package ru.jallario.app.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jallario.app.Analytics
import ru.jallario.app.Events
import ru.jallario.app.data.ClubRepository

// Результат запроса разрешения на уведомления.
internal fun onPermissionResult(scope: CoroutineScope, permitted: MutableState<Boolean>, repo: ClubRepository, granted: Boolean) {
    // The state is set first, and repo.refreshAll runs in scope only when the permission was
    // granted.
    permitted.value = granted
    Analytics.event(Events.NOTIF_PERMISSION, mapOf("granted" to granted))
    if (granted) scope.launch { repo.refreshAll() }
}

// До Android 13 разрешение на уведомления не запрашивается.
fun requestPermission(permissionLauncher: ManagedActivityResultLauncher<String, Boolean>, permitted: MutableState<Boolean>) {
    // On API 33 and above, the answer comes back through the launcher.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    else permitted.value = true
}

internal fun refresh(scope: CoroutineScope, repo: ClubRepository) = scope.launch { repo.refreshAll() }

/** Открыть веб-кабинет внутри приложения (см. [openInApp]). */
fun openWeb(scope: CoroutineScope, context: Context, repo: ClubRepository) {
    scope.launch {
        context.openInApp(repo.webCabinetUrl())
    }
}

fun openTab(backStack: NavBackStack<NavKey>, tab: Tab) {
    Analytics.event(Events.SCREEN, mapOf("tab" to tab.name))
    // Rebuilds the stack so DashKey is always the root: Dash gives [DashKey], and any other tab
    // gives [DashKey, tab.key].
    backStack.clear()
    backStack.add(DashKey)
    if (tab != Tab.Dash) backStack.add(tab.key)
}

/**
 * Pushes onto the current stack, so back returns to the previous screen.
 */
fun openLot(backStack: NavBackStack<NavKey>, id: Long, tab: Int) { Analytics.event(Events.LOT_OPENED); backStack.add(LotKey(id, tab)) }

@Composable
fun MemberBottomBar(currentTab: Tab?, backStack: NavBackStack<NavKey>) {
    // A null currentTab shows no bar, and remember keyed on backStack keeps one lambda until the
    // stack object changes.
    currentTab?.let { tab -> BottomBar(tab, onSelect = remember(backStack) { { selected: Tab -> openTab(backStack, selected) } }) }
}
