package ru.jallario.app.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jallario.app.data.Auth
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.FeedList
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Remote
import ru.jallario.app.data.UserInfo
import ru.jallario.app.ui.screens.DashboardScreen
import ru.jallario.app.ui.screens.LotScreen
import ru.jallario.app.ui.screens.LotsScreen

/**
 * Содержимое экрана DASH: [DashboardScreen] и его обработчики навигации.
 */
@Composable
private fun DashboardEntryContent(
    user: UserInfo, member: Auth.Member, scope: CoroutineScope, repo: ClubRepository,
    backStack: NavBackStack<NavKey>,
    lots: State<Remote<List<Lot>>>, lessons: State<Remote<List<Lesson>>>,
    feed: State<Remote<FeedList>>, key: DashKey,
) {
    val lotsRemote = readLots(lots)
    val lessonsRemote = readLessons(lessons)
    val feedRemote = readFeed(feed)
    // The dashboard refresh goes through refreshMember, while the lots screen refreshes only the
    // lots.
    DashboardScreen(
        user = user,
        demo = member.demo,
        offline = member.offline,
        lots = lotsRemote,
        lessons = lessonsRemote,
        feed = feedRemote,
        onRefresh = { refreshMember(scope, repo) },
        onOpenLot = { id, tab -> openLot(backStack, id, tab) },
        onOpenLots = { openTab(backStack, Tab.Lots) },
        onOpenCalendar = { openTab(backStack, Tab.Calendar) },
        onOpenPost = { id -> backStack.add(PostKey(id)) },
        onOpenNotifications = { backStack.add(NotifKey) },
        // Добавление лота доступно только при записи и в онлайне.
        onAddLot = if (user.readOnly || member.offline) null else { { backStack.add(LotEditKey()) } },
    )
}

/**
 * Содержимое экрана LOTS: [LotsScreen] и его обработчики.
 */
@Composable
private fun MemberLotsEntryContent(
    user: UserInfo, member: Auth.Member, scope: CoroutineScope, repo: ClubRepository,
    backStack: NavBackStack<NavKey>, context: Context,
    lots: State<Remote<List<Lot>>>, key: LotsKey,
) {
    val lotsRemote = readLots(lots)
    // Unlike the dashboard, this screen always receives an add handler and falls back to the web
    // instead of hiding it.
    LotsScreen(
        user = user,
        demo = member.demo,
        offline = member.offline,
        lots = lotsRemote,
        onRefresh = { scope.launch { repo.refreshLots() } },
        onOpenLot = { id -> openLot(backStack, id, 0) },
        // Без права записи или офлайн добавление лота открывается в вебе.
        onAddLot = { if (user.readOnly || member.offline) openWeb(scope, context, repo) else backStack.add(LotEditKey()) },
        onOpenEfrsb = if (user.efrsb) { { backStack.add(EfrsbKey) } } else null,
    )
}

/**
 * Содержимое экрана лота: лот ищется по [LotKey.id] в уже загруженном списке.
 */
@Composable
private fun memberNavigationLot(
    user: UserInfo,
    backStack: NavBackStack<NavKey>,
    member: Auth.Member,
    repo: ClubRepository,
    scope: CoroutineScope,
    context: Context,
    lots: State<Remote<List<Lot>>>,
    key: LotKey,
) {
    // Only the loaded data is used here; the load state of the list is not passed to the screen.
    val data = readLots(lots).data
    // When the list is not loaded yet or has no lot with this id, lot is null, and the EFRSB edit
    // and lot edit actions below are then withheld.
    val lot = data?.firstOrNull { it.id == key.id }
    // Details are fetched by key.id rather than through lot, so they can load even when the lot is
    // missing from the list. Editing follows the same read-only and offline rule as adding a lot.
    LotScreen(
        lot = lot,
        user = user,
        initialTab = key.tab,
        onBack = { backStack.removeLastOrNull() },
        onLoaded = {},
        editable = !user.readOnly && !member.offline,
        loadDetail = { repo.lotDetail(key.id) },
        refreshDetail = { repo.refreshLotDetail(key.id) },
        onOpenWeb = { openWeb(scope, context, repo) },
        onLeaveEdit = { backOutOfLot(backStack, key) },
        efrsbEdit = if (user.efrsb && lot != null) { { lotEditContent(lot, repo, backStack) } } else null,
        onOpenEfrsbLot = if (user.efrsb) { { id -> backStack.add(EfrsbLotKey(id)) } } else null,
        onEditLot = if (member.demo) null else lot?.let { l -> { lotEditAction(backStack, l) } },
    )
}
