package ru.jallario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jallario.app.Analytics
import ru.jallario.app.Events
import ru.jallario.app.AppContainer
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.Remote
import ru.jallario.app.data.SiteLot
import ru.jallario.app.ui.screens.LeadViewModel
import ru.jallario.app.ui.screens.ShowcaseScreen

@Composable
internal fun ShowcaseEntry(
    repo: ClubRepository,
    backStack: NavBackStack<NavKey>,
    scope: CoroutineScope,
    container: AppContainer,
    siteLots: State<Remote<List<SiteLot>>>,
    key: ShowcaseKey,
) {
    LoadSiteLotsIfMissing(repo)
    ShowcaseScreen(
        siteLots.value,
        { dealId -> backStack.add(DealKey(dealId)) },
        { need -> backStack.add(LeadKey(need)) },
        { backStack.add(LoginKey) },
        { demo(scope, repo, container) },
        { refreshShowcase(scope, repo) },
    )
}

// Marks the guest session as started and opens the login screen.
fun openLogin(scope: CoroutineScope, backStack: NavBackStack<NavKey>, container: AppContainer) {
    // The preference write is launched, not awaited, so navigation happens before it finishes.
    scope.launch { container.prefs.setStarted() }
    backStack.add(LoginKey)
}

@Composable
fun LoadSiteLotsIfMissing(repo: ClubRepository) {
    // Keyed on Unit, so the load runs once each time this enters composition, not on
    // recomposition; returning to the showcase loads again only when nothing is loaded yet.
    LaunchedEffect(Unit) { refreshSiteLotsIfMissing(repo) }
}

fun refreshShowcase(scope: CoroutineScope, repo: ClubRepository) {
    // Each call starts a new load; nothing here skips one already running.
    scope.launch { reloadSiteLots(repo) }
}

// Marks the guest session as started and replaces the whole back stack with the showcase.
fun toShowcase(scope: CoroutineScope, backStack: NavBackStack<NavKey>, container: AppContainer) {
    scope.launch { container.prefs.setStarted() }
    // Clearing first leaves the showcase as the only entry, so back exits instead of reaching
    // earlier screens.
    backStack.clear()
    backStack.add(ShowcaseKey)
}

fun demo(scope: CoroutineScope, repo: ClubRepository, container: AppContainer) {
    Analytics.event(Events.DEMO)
    // The demo starts once "started" is saved: leaving the guest graph cancels this scope, which
    // could drop a write still pending, and leaving the demo would then show the start screen.
    scope.launch { container.prefs.setStarted(); repo.enterDemo() }
}

internal fun CreationExtras.leadViewModel(repo: ClubRepository, key: LeadKey): LeadViewModel =
    LeadViewModel(repo, key.need)
