package ru.jallario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberNavBackStack
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.launch
import ru.jallario.app.AppContainer
import ru.jallario.app.data.Auth
import ru.jallario.app.ui.screens.DealScreen
import ru.jallario.app.ui.screens.LeadScreen
import ru.jallario.app.ui.screens.LeadViewModel
import ru.jallario.app.ui.screens.LoginScreen
import ru.jallario.app.ui.screens.LoginViewModel
import ru.jallario.app.ui.screens.ShowcaseContent
import ru.jallario.app.ui.screens.SplashScreen
import ru.jallario.app.ui.screens.StartScreen

// Guest navigation graph: start, showcase, deal, lead and login entries.
// Shows the splash screen until the "started" preference has been read.
@Composable
internal fun GuestNavigation(container: AppContainer) {
    val repo = container.repository
    // A null initial value means "not read yet", apart from a stored false.
    val started by container.prefs.started.collectAsStateWithLifecycle(initialValue = null)
    val first = started
    if (first == null) {
        SplashScreen()
        return
    }
    // The start key is taken once from the first value read; later changes to "started" do not
    // rebuild the stack.
    val backStack = rememberNavBackStack(if (first) ShowcaseKey else StartKey)
    val scope = rememberCoroutineScope()
    // The entries' view models outlive a re-created activity but not the guest visit: once a login
    // or a trial leaves for the club, a later visit (after logout) starts with fresh forms. They are
    // cleared when that visit starts, as the login's work in their scope goes on into the club.
    val entryStores = viewModel { GuestViewModels() }
    DisposableEffect(Unit) { onDispose { entryStores.left = repo.auth.value !is Auth.Guest } }
    if (entryStores.left) { entryStores.viewModelStore.clear(); entryStores.left = false }

    fun toShowcase() {
        // Replaces the top entry instead of pushing, so Back does not return to it; "started" is
        // saved first so the next launch opens on the showcase.
        scope.launch { container.markGuestStarted(); backStack.removeLastOrNull(); backStack.add(ShowcaseKey) }
    }

    fun enterClub() {
        scope.launch { container.markGuestStarted(); repo.enterAfterTrial() }
    }

    val siteLots = repo.siteLots.collectAsStateWithLifecycle()
    val forward = navForward<NavKey>()
    val back = navBack<NavKey>()
    val predictiveBack = navPredictiveBack<NavKey>()
    NavDisplay(
        backStack = backStack,
        onBack = { backStack.removeLastOrNull() },
        entryDecorators = listOf(
            rememberSaveableStateHolderNavEntryDecorator(),
            rememberViewModelStoreNavEntryDecorator(entryStores),
            rememberOpaqueEntryDecorator(),
        ),
        transitionSpec = forward,
        popTransitionSpec = back,
        predictivePopTransitionSpec = predictiveBack,
        entryProvider = entryProvider {
            entry<StartKey> {
                StartScreen(
                    onLogin = { openLogin(scope, backStack, container) },
                    onGuest = remember(scope, container, backStack) { ToShowcaseAction(scope, backStack, container) },
                    onDemo = remember(scope, container, repo) { DemoAction(scope, repo, container) },
                )
            }
            entry<ShowcaseKey> {
                ShowcaseEntry(repo, backStack, scope, container, siteLots, it)
            }
            entry<DealKey> { key ->
                DealScreen(
                    deal = ShowcaseContent.deals.find { it.id == key.id },
                    onBack = { backStack.removeLastOrNull() },
                    onTrial = { backStack.add(LeadKey("trial")) },
                )
            }
            entry<LeadKey> { key ->
                val vm: LeadViewModel = viewModel { leadViewModel(repo, key) }
                LeadScreen(
                    vm = vm,
                    onClose = { backStack.removeLastOrNull() },
                    onAfterTrial = ::enterClub,
                    onRegister = RegisterToShowcaseAction(scope, backStack, container),
                )
            }
            entry<LoginKey> {
                val vm: LoginViewModel = viewModel { LoginViewModel(repo) }
                LoginScreen(vm = vm, onBack = {
                    if (backStack.size > 1) backStack.removeLastOrNull()
                    else toShowcase()
                }, onLead = { backStack.add(LeadKey("trial")) })
            }
        },
    )
}

/** The store of the guest entries' view models (see [GuestNavigation]). */
internal class GuestViewModels : ViewModel(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()
    var left = false

    override fun onCleared() = viewModelStore.clear()
}
