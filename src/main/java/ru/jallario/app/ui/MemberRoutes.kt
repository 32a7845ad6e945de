/*
 * Connects the member screens to navigation and data by pushing keys onto the shared back stack
 * and by passing repository actions and loaded state into each screen's callbacks. Each route
 * reads the current value of its State holders, so a reload recomposes the screen with fresh data.
 * Callbacks are wrapped in remember keyed on what they capture, so screens get the same lambda
 * until the stack, repository or scope changes.
 */
package ru.jallario.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jallario.app.data.Auth
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.EfAnalogs
import ru.jallario.app.data.FeedList
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Remote
import ru.jallario.app.data.Res
import ru.jallario.app.data.UserInfo
import ru.jallario.app.data.leadTextForLot
import ru.jallario.app.domain.AgendaKind
import ru.jallario.app.ui.screens.AnalogsCard
import ru.jallario.app.ui.screens.CalendarScreen
import ru.jallario.app.ui.screens.FeedScreen
import ru.jallario.app.ui.screens.LeadViewModel
import ru.jallario.app.ui.screens.LotEditScreen
import ru.jallario.app.ui.screens.MoreScreen
import ru.jallario.app.ui.screens.TAB_CALC
import ru.jallario.app.ui.screens.TAB_PERIODS

/**
 * Only the lot id travels in the key, so the edit route must find the lot again by that id in the
 * loaded list.
 */
internal fun addLotEdit(backStack: NavBackStack<NavKey>, key: LotKey) {
    backStack.add(LotEditKey(key.id))
}

@Composable
internal fun lotAnalogs(lot: Lot, repo: ClubRepository, backStack: NavBackStack<NavKey>) {
    // Kept stable for a given repo and lot. The card supplies the string and year count on each
    // load, and both go straight through to loadEfrsbAnalogs together with this lot.
    val loader: suspend (String, Int) -> Res<EfAnalogs> =
        remember(repo, lot) { { scope, years -> loadEfrsbAnalogs(repo, lot, scope, years) } }
    // Opening an analog pushes an EfrsbLotKey, so Back returns to the card that holds this analog
    // list.
    AnalogsCard(
        lot = lot,
        load = loader,
        onOpenAnalog = remember(backStack) { { id -> backStack.add(EfrsbLotKey(id)) } },
    )
}

/**
 * The form's prefilled message comes from leadTextForLot(lot), and the need value is fixed here
 * for every lead opened this way.
 */
internal fun addLead(backStack: NavBackStack<NavKey>, lot: Lot) {
    backStack.add(LeadKey("proverka", leadTextForLot(lot)))
}

// ViewModel для формы заявки (LeadKey).
internal fun CreationExtras.leadViewModel(repo: ClubRepository, key: LeadKey, user: UserInfo) =
    LeadViewModel(repo, key.need, key.message, user.name.orEmpty(), member = true)

/**
 * Id 0 means a new lot. For any other id the form is filled only when the list has loaded and
 * still holds that lot. If the list has not loaded or the lot is gone, the form opens empty.
 */
@Composable
internal fun lotEditRoute(
    backStack: NavBackStack<NavKey>,
    repo: ClubRepository,
    lots: State<Remote<List<Lot>>>,
    key: LotEditKey,
) {
    // При id!=0 ищем лот в текущем списке lots. Если нет — null (пустая форма).
    val lot: Lot? =
        if (key.id != 0L) lots.value.data?.firstOrNull { it.id == key.id } else null
    LotEditScreen(
        lot,
        onBack = remember(backStack) { { backStack.removeLastOrNull() } },
        onSave = remember(repo) { { form -> persistLot(repo, form) } },
        onSaved = remember(backStack, key) {
            { id ->
                backStack.removeLastOrNull()
                // The edit screen is popped before the card is pushed, so the card takes its
                // place. For example, creating a lot saved as id 42 turns [..., LotEditKey(0)]
                // into [..., card for 42 on TAB_CALC]. After an edit the stack only pops.
                if (key.id == 0L) openLot(backStack, id, TAB_CALC) // после create — открыть карточку нового лота
            }
        },
    )
}

/**
 * Экран-роут календаря. onRefresh через shared [repo]; onItem — AgendaItem.lotId → карточка лота
 * (PERIOD → вкладка 1, иначе 0).
 */
@Composable
internal fun calendarRoute(
    user: UserInfo, scope: CoroutineScope, repo: ClubRepository,
    backStack: NavBackStack<NavKey>,
    lots: State<Remote<List<Lot>>>, lessons: State<Remote<List<Lesson>>>, key: CalendarKey,
) {
    // Agenda items with a null lotId do nothing when tapped.
    CalendarScreen(
        user,
        lots = lots.value,
        lessons = lessons.value,
        onRefresh = remember(scope, repo) { { refresh(scope, repo) } },
        onItem = remember(backStack) { { item -> item.lotId?.let { openLot(backStack, it, if (item.kind == AgendaKind.PERIOD) TAB_PERIODS else TAB_CALC) } } },
    )
}

/**
 * Экран-роут ленты постов.
 * Пробрасывает [feed] state + refresh + onOpenPost (PostKey на back stack).
 */
@Composable
internal fun feedRoute(
    scope: CoroutineScope, repo: ClubRepository,
    backStack: NavBackStack<NavKey>, feed: State<Remote<FeedList>>, key: FeedKey,
) {
    // Each refresh tap starts its own coroutine in the caller's scope, and a new tap does not
    // cancel a refresh that is still running.
    FeedScreen(
        state = feed.value,
        onRefresh = remember(scope, repo) { { scope.launch { refreshFeed(repo) } } },
        onOpenPost = remember(backStack) { { id -> backStack.add(PostKey(id)) } },
    )
}

/**
 * Экран-роут «Ещё»: переходы на Materials/Support/Notif/Profile/Partner,
 * выход и действие через shared [repo] + CoroutineScope.
 */
@Composable
internal fun moreRoute(
    user: UserInfo, member: Auth.Member, backStack: NavBackStack<NavKey>, repo: ClubRepository,
    scope: CoroutineScope, context: Context, key: MoreKey,
) {
    // Logout is called directly on repo, while onOpenWeb goes through the coroutine scope.
    MoreScreen(
        user,
        demo = member.demo,
        onMaterials = remember(backStack) { { backStack.add(MaterialsKey) } },
        onSupport = remember(backStack) { { backStack.add(SupportKey) } },
        onNotif = remember(backStack) { { backStack.add(NotifKey) } },
        onProfile = remember(backStack) { { backStack.add(ProfileKey) } },
        onLogout = remember(repo) { { repo.logout() } },
        onOpenWeb = remember(scope, context, repo) { openWebAction(scope, context, repo) },
        onPartner = remember(backStack) { { backStack.add(PartnerKey) } },
    )
}
