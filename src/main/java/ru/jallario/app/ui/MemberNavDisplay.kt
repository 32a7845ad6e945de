/*
 * Renders the entry on top of the given back stack and maps each key type to its screen. Screens
 * go forward by adding keys and back by popping, so the stack is the whole navigation state;
 * nothing here clears it. The data states, repository, scope and launcher come from the caller and
 * pass through unchanged, so every screen reads the same loaded lists.
 */
package ru.jallario.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.navigation3.rememberViewModelStoreNavEntryDecorator
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.navigation3.runtime.rememberSaveableStateHolderNavEntryDecorator
import androidx.navigation3.ui.NavDisplay
import kotlinx.coroutines.CoroutineScope
import okhttp3.HttpUrl.Companion.toHttpUrl
import ru.jallario.app.AppContainer
import ru.jallario.app.data.Auth
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.CourseList
import ru.jallario.app.data.FeedList
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.PartnerResponse
import ru.jallario.app.data.Remote
import ru.jallario.app.data.Ticket
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.ui.screens.EfrsbLotScreen
import ru.jallario.app.ui.screens.EfrsbScreen
import ru.jallario.app.ui.screens.EfrsbViewModel
import ru.jallario.app.ui.screens.LeadScreen
import ru.jallario.app.ui.screens.LeadViewModel
import ru.jallario.app.ui.screens.MaterialScreen
import ru.jallario.app.ui.screens.PostScreen
import ru.jallario.app.ui.screens.TAB_CALC

// Content of the member navigation display: builds the navigation decorators and
// the entry provider that maps each key to its screen.
@Composable
fun MemberNavDisplay(
    backStack: NavBackStack<NavKey>,
    user: UserInfo,
    member: Auth.Member,
    scope: CoroutineScope,
    repo: ClubRepository,
    lots: State<Remote<List<Lot>>>,
    lessons: State<Remote<List<Lesson>>>,
    feed: State<Remote<FeedList>>,
    context: Context,
    partner: State<Remote<PartnerResponse>>,
    course: State<Remote<CourseList>>,
    tickets: State<Remote<List<Ticket>>>,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    container: AppContainer,
    reminderSettings: State<ReminderSettings>,
    permitted: MutableState<Boolean>,
    inner: PaddingValues,
) {
    // Every back gesture or back callback pops one entry; removeLastOrNull returns null instead of
    // throwing when the stack is already empty.
    NavDisplay(
        backStack,
        modifier = Modifier.padding(inner).consumeWindowInsets(inner),
        transitionSpec = navForward(),
        popTransitionSpec = navBack(),
        predictivePopTransitionSpec = navPredictiveBack(),
        onBack = { backStack.removeLastOrNull() },
        entryDecorators = listOf(
            rememberSaveableStateHolderNavEntryDecorator(),
            rememberViewModelStoreNavEntryDecorator(),
            rememberOpaqueEntryDecorator(),
        ),
        entryProvider = entryProvider {
        // The dashboard gets the lots, lessons and feed states and the back stack, so it can push
        // further keys.
        entry<DashKey> { key ->
            DashboardEntryContent(user, member, scope, repo, backStack, lots, lessons, feed, key)
        }
        entry<LotsKey> { key ->
            MemberLotsEntryContent(user, member, scope, repo, backStack, context, lots, key)
        }
        // The key is not read; every EfrsbKey shows the same list.
        entry<EfrsbKey> {
            // The ViewModel comes from this entry's own store, which the ViewModel store decorator
            // in entryDecorators provides.
            val efrsbVm = viewModel<EfrsbViewModel> {
                // This initializer runs only when the entry has no EfrsbViewModel yet;
                // recompositions reuse the same instance, so the repository functions are bound
                // once per entry.
                EfrsbViewModel(EfrsbOverviewCall(repo), EfrsbLotsCall(repo))
            }
            // Keyed on Unit, the tracking action runs when the entry enters composition, not on
            // each recomposition.
            LaunchedEffect(Unit) { TrackEfrsbOpenAction().invoke(this) }
            // Opening a lot pushes its EfrsbLotKey above this list, so Back from the lot returns
            // here.
            EfrsbScreen(
                vm = efrsbVm,
                onBack = { backStack.removeLastOrNull() },
                onOpen = { backStack.add(EfrsbLotKey(it)) },
            )
        }
        // The linked-lot lookup reads lots.value when called, so it yields null both before the
        // club list loads and when no club lot has that efrsbLot. Opening that lot goes through
        // openLot, which logs the event and pushes a LotKey on the calculation tab.
        entry<EfrsbLotKey> { key ->
            EfrsbLotScreen(
                key.id,
                EfrsbLotCall(repo),
                // Лот клуба, уже привязанный к этому лоту ЕФРСБ, если он есть в загруженном списке
                { efId: Long -> lots.value.data?.firstOrNull { it.efrsbLot == efId } },
                // Править можно только не в режиме чтения и не офлайн
                !user.readOnly && !member.offline,
                AddFromEfrsbAction(repo),
                { openLot(backStack, it, TAB_CALC) },
            ) { backStack.removeLastOrNull() }
        }
        entry<LotKey> { key ->
            MemberLotEntryContent(user, backStack, member, repo, scope, context, lots, key)
        }
        // leadViewModel builds the form from the key's need and message plus the user's name,
        // using an empty name when it is null, and marks it as a member form.
        entry<LeadKey> { key ->
            val leadVm = viewModel<LeadViewModel> {
                // The key is captured only when the ViewModel is created; because each entry has
                // its own store, every LeadKey entry gets its own LeadViewModel.
                leadViewModel(repo, key, user)
            }
            // All three callbacks just pop this screen, returning to whichever entry opened it.
            LeadScreen(
                leadVm,
                { backStack.removeLastOrNull() },
                { backStack.removeLastOrNull() },
                { backStack.removeLastOrNull() },
            )
        }
        // lotEditRoute treats id 0 as a new lot with an empty form; any other id is looked up in
        // the shared lots state.
        entry<LotEditKey> { key ->
            lotEditRoute(backStack, repo, lots, key)
        }
        // Agenda items open lot cards on top of the calendar, so Back returns here.
        entry<CalendarKey> { key ->
            calendarRoute(user, scope, repo, backStack, lots, lessons, key)
        }
        entry<FeedKey> { key ->
            feedRoute(scope, repo, backStack, feed, key)
        }
        // Keyed on the post id, the opened event fires once per post shown, not on recomposition.
        // Support is pushed above the post, so Back from it returns to the post.
        entry<PostKey> { key ->
            LaunchedEffect(key.id) { postOpenedEvent() }
            PostScreen(
                { loadPost(repo, key) },
                { backStack.removeLastOrNull() },
                { backStack.add(SupportKey) },
            )
        }
        // Each menu action pushes its key on top of More, so Back from those screens returns to
        // More.
        entry<MoreKey> { key ->
            moreRoute(user, member, backStack, repo, scope, context, key)
        }
        entry<PartnerKey> { key ->
            partnerEntry(repo, member, scope, backStack, context, partner, key)
        }
        entry<MaterialsKey> { key ->
            materialsEntry(repo, scope, backStack, course, key)
        }
        // Relative references are resolved against repo.api.base with OkHttp, so a path such as
        // files/a.pdf is joined to the base's directory; resolve gives null when no URL can be
        // formed, and toHttpUrl throws if the base is not an http or https URL.
        entry<MaterialKey> { key ->
            MaterialScreen(
                { loadMaterial(repo, key) },
                pdfPageUrlOf(repo),
                { repo.api.base.toHttpUrl().resolve(it)?.toString() },
            ) { backStack.removeLastOrNull() }
        }
        entry<SupportKey> { key ->
            supportEntry(repo, scope, backStack, tickets, key)
        }
        entry<NotifKey> { key ->
            notifEntry(
                permissionLauncher, scope, container, repo, lots, user, backStack,
                reminderSettings, permitted, key,
            )
        }
        entry<ProfileKey> { key ->
            MemberProfileScreen(user, member, backStack, repo, scope, context, key)
        }
        },
    )
}
