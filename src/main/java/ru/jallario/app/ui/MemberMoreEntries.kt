package ru.jallario.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.jallario.app.AppContainer
import ru.jallario.app.data.Auth
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.CourseList
import ru.jallario.app.data.Lot
import ru.jallario.app.data.PartnerResponse
import ru.jallario.app.data.Remote
import ru.jallario.app.data.Ticket
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.ReminderSettings
import ru.jallario.app.ui.screens.MaterialsScreen
import ru.jallario.app.ui.screens.NotifScreen
import ru.jallario.app.ui.screens.PartnerScreen
import ru.jallario.app.ui.screens.SupportScreen

/** Экран партнёра: данные грузятся при первом показе; повтор, возврат и переход к контактам. */
@Composable
internal fun partnerEntry(
    repo: ClubRepository,
    member: Auth.Member,
    scope: CoroutineScope,
    backStack: NavBackStack<NavKey>,
    context: Context,
    partnerDelegate: State<Remote<PartnerResponse>>,
    it: PartnerKey,
) {
    // Keyed on Unit, so the load starts once when this entry enters composition and is not
    // restarted by recomposition. Leaving and re-entering the screen starts it again.
    LaunchedEffect(Unit) { refreshPartner(repo) }
    val remote = partnerDelegate.value
    PartnerScreen(
        partner = remote,
        demo = member.demo,
        onRefresh = { launchPartnerRefresh(scope, repo) },
        onBack = { backStack.removeLastOrNull() },
        onOpenWeb = openWebFromPartnerAction(scope, context, repo),
    )
}

// Повторная загрузка данных партнёра в фоне.
private fun launchPartnerRefresh(scope: CoroutineScope, repo: ClubRepository) {
    // Click handlers cannot suspend, so the refresh is launched in the passed scope instead of
    // running inside the LaunchedEffect.
    scope.launch { refreshPartnerAgain(repo) }
}

/** Экран материалов: программа грузится при первом показе, выбор материала открывает его экран. */
@Composable
internal fun materialsEntry(
    repo: ClubRepository,
    scope: CoroutineScope,
    backStack: NavBackStack<NavKey>,
    courseDelegate: State<Remote<CourseList>>,
    it: MaterialsKey,
) {
    LaunchedEffect(Unit) { refreshCourse(repo) }
    val remote = courseDelegate.value
    MaterialsScreen(
        remote = remote,
        onRetry = { launchMaterialsRefresh(scope, repo) },
        onBack = { backStack.removeLastOrNull() },
        onOpenMaterial = { backStack.add(MaterialKey(it)) },
    )
}

// Повторная загрузка программы в фоне.
private fun launchMaterialsRefresh(scope: CoroutineScope, repo: ClubRepository) {
    scope.launch { refreshCourseAgain(repo) }
}

/** Экран поддержки: обращения грузятся при первом показе, новое обращение отправляется через репозиторий. */
@Composable
internal fun supportEntry(
    repo: ClubRepository,
    scope: CoroutineScope,
    backStack: NavBackStack<NavKey>,
    ticketsDelegate: State<Remote<List<Ticket>>>,
    it: SupportKey,
) {
    LaunchedEffect(Unit) { refreshTickets(repo) }
    val remote = ticketsDelegate.value
    SupportScreen(
        remote = remote,
        onRetry = { launchSupportRefresh(scope, repo) },
        onBack = { backStack.removeLastOrNull() },
        onSend = SendSupportAction(repo),
    )
}

// Повторная загрузка обращений в фоне.
private fun launchSupportRefresh(scope: CoroutineScope, repo: ClubRepository) {
    scope.launch { refreshTicketsAgain(repo) }
}

/** Экран уведомлений: настройки напоминаний, запрос разрешения и пробное напоминание. */
@Composable
internal fun notifEntry(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    container: AppContainer,
    repo: ClubRepository,
    lotsDelegate: State<Remote<List<Lot>>>,
    user: UserInfo,
    backStack: NavBackStack<NavKey>,
    reminderSettingsDelegate: State<ReminderSettings>,
    permittedDelegate: MutableState<Boolean>,
    it: NotifKey,
) {
    val settings = reminderSettingsDelegate.value
    val permitted = permittedDelegate.value
    NotifScreen(
        settings = settings,
        permitted = permitted,
        onGrantPermission = RequestPermissionAction(permissionLauncher, permittedDelegate),
        onSave = { s -> launchNotifSave(scope, container, repo, s) },
        onTestReminder = { showSampleReminder(container, user, lotsDelegate) },
        onBack = { backStack.removeLastOrNull() },
    )
}

// Сохранение настроек напоминаний в фоне.
private fun launchNotifSave(
    scope: CoroutineScope,
    container: AppContainer,
    repo: ClubRepository,
    s: ReminderSettings,
) {
    // The save is launched in the passed scope because the onSave callback cannot suspend.
    scope.launch { SaveRemindersAction(container, s, repo).invoke(this) }
}

// Пробное напоминание по загруженным лотам (пустой список, если лотов ещё нет).
private fun showSampleReminder(
    container: AppContainer,
    user: UserInfo,
    lotsDelegate: State<Remote<List<Lot>>>,
) {
    // If lots are not loaded yet or loading failed, data is null and the sample is built from an
    // empty list instead of being skipped.
    container.reminders.showSample(lotsDelegate.value.data ?: emptyList(), user.isFull)
}
