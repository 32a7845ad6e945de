/*
 * Connects the partner, materials, support and notification destinations to their screens by
 * passing repository calls, a shared coroutine scope and back-stack edits as callbacks. The three
 * data screens start one load when first composed and then show whatever the passed State holds,
 * so results reach them through that State, not through return values. Retries and saves run in
 * the scope the caller supplies. Back removes the last back-stack entry.
 */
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
    partner: State<Remote<PartnerResponse>>,
    key: PartnerKey,
) {
    // Keyed on Unit, so the load runs once when the entry enters composition, not on each
    // recomposition, and it is cancelled if the entry leaves composition first.
    LaunchedEffect(Unit) { refreshPartner(repo) }
    // Reading partner.value during composition subscribes this function, so it recomposes whenever
    // the refresh updates that state.
    PartnerScreen(
        partner = partner.value,
        demo = member.demo,
        onRefresh = { launchPartnerRefresh(scope, repo) },
        onBack = { backStack.removeLastOrNull() },
        onOpenWeb = openWebFromPartnerAction(scope, context, repo),
    )
}

// Повторная загрузка данных партнёра в фоне.
private fun launchPartnerRefresh(scope: CoroutineScope, repo: ClubRepository) {
    // The retry runs in the outer scope rather than the composition's effect scope, so it is not
    // cancelled together with the first-show load.
    scope.launch { refreshPartnerAgain(repo) }
}

/** Экран материалов: программа грузится при первом показе, выбор материала открывает его экран. */
@Composable
internal fun materialsEntry(
    repo: ClubRepository,
    scope: CoroutineScope,
    backStack: NavBackStack<NavKey>,
    course: State<Remote<CourseList>>,
    key: MaterialsKey,
) {
    // This is the same once-per-entry load as on the partner screen, here for the course list.
    LaunchedEffect(Unit) { refreshCourse(repo) }
    // Choosing a material pushes a MaterialKey on top of this entry, so going back from that
    // screen returns here.
    MaterialsScreen(
        remote = course.value,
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
    tickets: State<Remote<List<Ticket>>>,
    key: SupportKey,
) {
    // This is the once-per-entry load for the ticket list, which is read from tickets.value on
    // each recomposition.
    LaunchedEffect(Unit) { refreshTickets(repo) }
    SupportScreen(
        remote = tickets.value,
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
    lots: State<Remote<List<Lot>>>,
    user: UserInfo,
    backStack: NavBackStack<NavKey>,
    reminderSettings: State<ReminderSettings>,
    permitted: MutableState<Boolean>,
    key: NotifKey,
) {
    // There is no load effect here, because settings and permission come from state passed in. The
    // permitted state is mutable so that the permission action can write the result back to it.
    NotifScreen(
        settings = reminderSettings.value,
        permitted = permitted.value,
        onGrantPermission = RequestPermissionAction(permissionLauncher, permitted),
        onSave = { settings -> launchNotifSave(scope, container, repo, settings) },
        onTestReminder = { showSampleReminder(container, user, lots) },
        onBack = { backStack.removeLastOrNull() },
    )
}

// Сохранение настроек напоминаний в фоне.
private fun launchNotifSave(
    scope: CoroutineScope,
    container: AppContainer,
    repo: ClubRepository,
    settings: ReminderSettings,
) {
    // Here `this` is the launched coroutine's own scope, which is passed to the action so that its
    // work runs inside that coroutine.
    scope.launch { SaveRemindersAction(container, settings, repo).invoke(this) }
}

// Пробное напоминание по загруженным лотам (пустой список, если лотов ещё нет).
private fun showSampleReminder(
    container: AppContainer,
    user: UserInfo,
    lots: State<Remote<List<Lot>>>,
) {
    // When no lot data is present (data is null), the sample is built from an empty list. For
    // example, while lots are still loading, showSample receives emptyList() together with
    // user.isFull.
    container.reminders.showSample(lots.value.data ?: emptyList(), user.isFull)
}
