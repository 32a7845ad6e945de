package ru.jallario.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import ru.jallario.app.ui.screens.NotifPermissionSheet
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberNavBackStack
import kotlinx.coroutines.launch
import ru.jallario.app.AppContainer
import ru.jallario.app.data.Auth
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.notify.ReminderScheduler
import ru.jallario.app.ui.screens.TAB_PERIODS
import ru.jallario.app.ui.theme.Palette

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MemberNavigation(container: AppContainer, member: Auth.Member) {
    val repo = container.repository
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Стек навигации начинается с дашборда.
    val backStack = rememberNavBackStack(DashKey)
    // Pushes without checking for duplicates, so opening the same key twice stacks two entries.
    fun open(key: NavKey) { backStack.add(key) }
    // removeLastOrNull tolerates an empty stack, but the content below reads backStack.last(),
    // which throws when the stack is empty. The stack must keep at least one entry.
    fun back() { backStack.removeLastOrNull() }
    fun openLot(id: Long, tab: Int) { open(LotKey(id, tab)) }

    val user = member.user

    // Данные репозитория для вкладок.
    val lots = repo.lots.collectAsStateWithLifecycle()
    val lessons = repo.lessons.collectAsStateWithLifecycle()
    val feed = repo.feed.collectAsStateWithLifecycle()
    val course = repo.course.collectAsStateWithLifecycle()
    val tickets = repo.tickets.collectAsStateWithLifecycle()
    val partner = repo.partner.collectAsStateWithLifecycle()
    val reminderSettings =
        container.prefs.reminders.collectAsStateWithLifecycle(ReminderSettings())
    // Был ли уже запрос разрешения на уведомления — три состояния: null (ещё читаем prefs),
    // true (спрашивали), false (не спрашивали).
    // Starting at null keeps the sheet below hidden until prefs answer, since it only shows on an
    // explicit false.
    val notifAsked = container.prefs.notifAsked.collectAsStateWithLifecycle(null)
    // Живое состояние разрешения — его обновляет колбэк лаунчера.
    val permitted = remember { mutableStateOf(ReminderScheduler.canNotify(context)) }
    // Запрос разрешения POST_NOTIFICATIONS.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> onPermissionResult(scope, permitted, repo, granted) }
    // Внешний запрос на открытие лота: сбрасываем его и открываем лот.
    val pendingLot = container.openLotRequest.collectAsStateWithLifecycle()
    // Keyed on the request value. The request is cleared before the lot opens, so the rerun caused
    // by the reset sees null and does nothing. A lot is pushed once per request, not on every
    // recomposition. External requests open the lot on tab 1.
    LaunchedEffect(pendingLot.value) {
        pendingLot.value?.let { lotId ->
            container.openLotRequest.value = null
            openLot(lotId, TAB_PERIODS)
        }
    }
    // Активная вкладка — ключ верхушки back stack; null на промежуточных экранах.
    val current = backStack.lastOrNull()
    // Null on screens that are not tabs; Nav receives that null.
    val currentTab = Tab.entries.find { it.key == current }
    Scaffold(
        containerColor = Palette.paper,
        bottomBar = { MemberBottomBar(currentTab, backStack) },
    ) { padding ->
        MemberNavDisplay(
            backStack, user, member, scope, repo, lots, lessons, feed, context,
            partner, course, tickets, permissionLauncher, container,
            reminderSettings, permitted, padding,
        )
    }
    // Шит разрешения на уведомления: только если ещё не спрашивали и разрешения нет.
    if (notifAsked.value == false && !permitted.value) {
        // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe or outside tap counts as an answer too, so the user is not asked again.
        ModalBottomSheet(
            onDismissRequest = { scope.launch { markNotifAsked(container) } },
            sheetState = sheet,
            containerColor = Palette.card,
        ) {
            NotifPermissionSheet(
                onAllow = {
                    scope.launch { markNotifAsked(container) }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        permitted.value = true
                    }
                },
                onSkip = { scope.launch { markNotifAsked(container) } },
            )
        }
    }
}
