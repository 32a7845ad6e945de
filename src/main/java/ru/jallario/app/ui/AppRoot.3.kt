package ru.jallario.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.rememberNavBackStack
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.jallario.app.AppContainer
import ru.jallario.app.data.Auth
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.notify.ReminderScheduler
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
    fun open(id: NavKey) { backStack.add(id) }
    // removeLastOrNull tolerates an empty stack, but the content below reads backStack.last(),
    // which throws when the stack is empty. The stack must keep at least one entry.
    fun back() { backStack.removeLastOrNull() }
    fun openLot(id: Long, tab: Int) { open(LotKey(id, tab)) }

    val user = member.user

    // Данные репозитория для вкладок.
    val lotsDelegate = repo.lots.collectAsStateWithLifecycle()
    val lessonsDelegate = repo.lessons.collectAsStateWithLifecycle()
    val feedDelegate = repo.feed.collectAsStateWithLifecycle()
    val courseDelegate = repo.course.collectAsStateWithLifecycle()
    val ticketsDelegate = repo.tickets.collectAsStateWithLifecycle()
    val partnerDelegate = repo.partner.collectAsStateWithLifecycle()
    val reminderSettingsDelegate =
        container.prefs.reminders.collectAsStateWithLifecycle(ReminderSettings())
    // Был ли уже запрос разрешения на уведомления — три состояния: null (ещё читаем prefs),
    // true (спрашивали), false (не спрашивали). Один Flow из prefs — ремембер, а не
    // пересоздание на каждом кадре.
    val notifAskedFlow = remember { container.prefs.notifAsked.map { it } }
    // Starting at null keeps the sheet below hidden until prefs answer, since it only shows on an
    // explicit false.
    val notifAskedDelegate = notifAskedFlow.collectAsStateWithLifecycle(null)
    // Живое состояние разрешения — его обновляет колбэк лаунчера.
    val permittedDelegate = remember { mutableStateOf(ReminderScheduler.canNotify(context)) }
    // Запрос разрешения POST_NOTIFICATIONS.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permittedDelegate.value = granted
        // The grant result is passed as the force flag, so a grant refetches the course with force
        // = true and a denial with false.
        scope.launch { repo.fetchCourse(granted) }
    }
    // Внешний запрос на открытие лота: сбрасываем его и открываем лот.
    val pendingLotDelegate = container.openLotRequest.collectAsStateWithLifecycle()
    val pendingLot = pendingLotDelegate.value
    // Keyed on the request value. The request is cleared before the lot opens, so the rerun caused
    // by the reset sees null and does nothing. A lot is pushed once per request, not on every
    // recomposition. External requests open the lot on tab 1.
    LaunchedEffect(pendingLot) {
        pendingLotDelegate.value?.let { lotId ->
            container.openLotRequest.value = null
            openLot(lotId, 1)
        }
    }
    // Активная вкладка — ключ верхушки back stack; null на промежуточных экранах.
    val current = backStack.lastOrNull()
    // Null on screens that are not tabs; Nav receives that null.
    val currentTab = Tab.entries.find { it.key == current }
    Scaffold(
        containerColor = Palette.paper,
        bottomBar = { Nav(currentTab, backStack) },
    ) { padding ->
        AnimatedContent(
            targetState = backStack.last(),
            modifier = Modifier.fillMaxSize().padding(padding),
            transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(120)) },
            label = "mtab",
        ) { route ->
            when (route) {
                DashKey -> Dashboard(repo, member, user, { reminders ->
                    pushAndScheduleReminders(context, scope, repo, reminders, container.prefs, permittedDelegate, permissionLauncher)
                }, repo.flighthub, { open(TabsKey) }, { open(GymKey) }, { open(AiKey) }, { open(LotsKey) }, { open(LessonsKey) }, { open(PartnerKey) }, { open(CourseKey) }, { open(NewsKey) }, { open(InfoKey) }, { open(SettingsKey) }, { open(ScheduleKey) }, { category -> open(LotsInDistrictKey(category)) }, { dateIso, category -> open(LotsInDistrictDateKey(dateIso, category)) })
                TabsKey -> TabsTab(repo, { notice -> scope.launch { repo.sendTabsApply(member.phone, notice) } }, onOpenLot = { open(LotsKey) })
                AiKey -> AiInsightScreen(repo.flighthub, repo.feed)
                NewsKey -> NewsTab(repo, user)
                LotsKey -> LotsTab(lotsDelegate.value, repo, user) { ticket -> open(TicketKey(ticket)) }
                ScheduleKey -> ScheduleOverlay(repo, user, { back() }, { date, slot, category -> open(LotsInDistrictDateKey(date.toString(), category.index)) }, { id -> openLot(id, 2) })
                is LotsInDistrictKey -> {
                    // route.category is an index into LotCategory.entries and must be in range or
                    // this throws. The schedule screen builds it from category.index.
                    val cat = LotCategory.entries[route.category]
                    LotsInDistrictScreen(repo, cat, Opener(back = { back() }, addStat = repo::addLotDurationStat))
                }
                is LotsInDistrictDateKey -> {
                    val cat = LotCategory.entries[route.category]
                    // Expects an ISO date such as 2024-03-15, the format LocalDate.toString()
                    // produces where the key is built.
                    val date = kotlinx.datetime.LocalDate.parse(route.date)
                    // A null lot list yields no mentors rather than failing.
                    val mentors = lotsDelegate.value.orEmpty().filter { ls -> lotCategoryOf(ls.tab) == cat }
                    Surface(Modifier.fillMaxSize(), color = Palette.paper, contentColor = Palette.ink) {
                        BatchBookScreen(date, mentors, lessonsDelegate.value.orEmpty(), { dateIso, lotId -> scope.launch { repo.sendClubBlocklink(member.phone, dateIso, lotId, user.tabNo, user.group2) } },
                            cat.schedulableAt, Opener(back = { back() }, addStat = repo::addLotDurationStat))
                    }
                }
                PartnerKey -> PartnerTab(partnerDelegate.value, repo)
                CourseKey -> {
                    AbsTab(courseDelegate.value, repo.liveSchedule, permittedDelegate.value, repo::refreshSchedule, { force -> scope.launch { repo.fetchCourse(force) } }, { scope.launch { repo.deleteBlock(member.phone, it) } }, { scope.launch { repo.pauseBlock(member.phone, it) } }, { scope.launch { repo.resumeBlock(member.phone, it) } }, { scope.launch { repo.deactivateBlockAllTabs(member.phone, it) } }, { id -> scope.launch { repo.setBlockNotify(member.phone, id, false) } }, { id, dates ->
                        scope.launch {
                            // If occupied times cannot be fetched, the block is not sent at all.
                            val occupied = repo.fetchOccupiedTeeTimes(user.tabNo, user.group2)
                                ?: return@launch
                            repo.sendBlock(member.phone, id, dates.map { it.toString() }, occupied)
                        }
                    })
                }
                GymKey -> GymTab(repo, user)
                InfoKey -> InfoTab(repo)
                SettingsKey -> SettingsTab(container)
                LessonsKey -> LessonsTab(lessonsDelegate.value, feedDelegate.value, user, repo::cacheLesson, { scope.launch { repo.refreshLessons() } }) { lesson -> scope.launch { repo.sendBooking(member.phone, lesson.mentorId, user.tabNo, lesson.date, lesson.slot) } }
                is MentorsKey -> run { val ls = remember(route) { lotsDelegate.value.orEmpty().first { it.lotId == route.lot } }; MentorsTab(ls, lessonsDelegate.value, { open(it) }, user.isStaffTui) }
                is BookingKey -> run { val ls = remember(route) { lotsDelegate.value.orEmpty().first { it.lotId == route.lot } }; BookingScreen(ls, lessonsDelegate.value.orEmpty().firstOrNull { it.mentorId == route.lesson }, repo, user, Opener(::back, repo::addLotDurationStat)) { open(TicketKey(it)) } }
                is BookablesKey -> run { val ls = remember(route) { lotsDelegate.value.orEmpty().first { it.lotId == route.bookable } }; BookableBookingScreen(ls, repo, user, repo::addLotDurationStat) { open(TicketKey(it)) } }
            }
        }
    }
    // Шит разрешения на уведомления: только если ещё не спрашивали и разрешения нет.
    if (notifAskedDelegate.value == false && !permittedDelegate.value) {
        // skipPartiallyExpanded opens the sheet fully, with no half-height stop.
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // A swipe or outside tap counts as an answer too, so the user is not asked again.
        ModalBottomSheet(
            onDismissRequest = { scope.launch { container.prefs.setNotifAsked(true) } },
            sheetState = sheet,
            containerColor = Palette.card,
        ) {
            NotifPermissionSheet(
                onAllow = {
                    scope.launch { container.prefs.setNotifAsked(true) }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        permittedDelegate.value = true
                    }
                },
                onSkip = { scope.launch { container.prefs.setNotifAsked(true) } },
            )
        }
    }
}
