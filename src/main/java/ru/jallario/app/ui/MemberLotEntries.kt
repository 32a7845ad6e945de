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
import ru.jallario.app.ui.screens.TAB_CALC

/**
 * Содержимое экрана DASH: [DashboardScreen] и его обработчики навигации.
 */
@Composable
internal fun DashboardEntryContent(
    user: UserInfo, member: Auth.Member, scope: CoroutineScope, repo: ClubRepository,
    backStack: NavBackStack<NavKey>,
    lots: State<Remote<List<Lot>>>, lessons: State<Remote<List<Lesson>>>,
    feed: State<Remote<FeedList>>, key: DashKey,
) {
    // The dashboard refresh goes through refresh (refreshAll), while the lots screen refreshes only the
    // lots.
    DashboardScreen(
        user = user,
        demo = member.demo,
        offline = member.offline,
        lots = lots.value,
        lessons = lessons.value,
        feed = feed.value,
        onRefresh = { refresh(scope, repo) },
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
internal fun MemberLotsEntryContent(
    user: UserInfo, member: Auth.Member, scope: CoroutineScope, repo: ClubRepository,
    backStack: NavBackStack<NavKey>, context: Context,
    lots: State<Remote<List<Lot>>>, key: LotsKey,
) {
    // Unlike the dashboard, this screen always receives an add handler and falls back to the web
    // instead of hiding it.
    LotsScreen(
        user = user,
        demo = member.demo,
        offline = member.offline,
        lots = lots.value,
        onRefresh = { scope.launch { repo.refreshLots() } },
        onOpenLot = { id -> openLot(backStack, id, TAB_CALC) },
        // Без права записи или офлайн добавление лота открывается в вебе.
        onAddLot = { if (user.readOnly || member.offline) openWeb(scope, context, repo) else backStack.add(LotEditKey()) },
        onOpenEfrsb = if (user.efrsb) { { backStack.add(EfrsbKey) } } else null,
    )
}

/**
 * Содержимое экрана лота: лот ищется по [LotKey.id] в уже загруженном списке.
 */
@Composable
internal fun MemberLotEntryContent(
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
    // When the list is not loaded yet or has no lot with this id, lot is null, and the EFRSB edit
    // and lot edit actions below are then withheld.
    val lot = lots.value.data?.firstOrNull { it.id == key.id }
    // Editing follows the same read-only and offline rule as adding a lot.
    LotScreen(
        lot = lot,
        user = user,
        initialTab = key.tab,
        onBack = { backStack.removeLastOrNull() },
        onCalcChanged = {},
        canEdit = !user.readOnly && !member.offline,
        onSaveCalc = SaveCalcAction(repo, key),
        onStatus = { status -> setLotStatus(repo, key, status) },
        onOpenWeb = { openWeb(scope, context, repo) },
        analogs = if (user.efrsb && lot != null) { { lotAnalogs(lot, repo, backStack) } } else null,
        onEfrsbLot = if (user.efrsb) { { id -> backStack.add(EfrsbLotKey(id)) } } else null,
        onEdit = if (member.demo) null else lot?.let { { addLotEdit(backStack, key) } },
        onLead = lot?.let { l -> { addLead(backStack, l) } },
    )
}
