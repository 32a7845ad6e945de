/*
 * Holds the lead form's editable fields as Compose state, checks them on submit and sends them
 * through the repository inside viewModelScope. submit sets error to a string resource id for the
 * first failing check; otherwise it raises loading and launches the send. The outcome either
 * replaces state or, on failure, sets error again. loading blocks a second send while one is still
 * running.
 */
package ru.jallario.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.jallario.app.Analytics
import ru.jallario.app.Events
import ru.jallario.app.R
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.LeadForm
import ru.jallario.app.data.LeadOutcome

/**
 * Форма заявки: проверка полей и отправка через репозиторий. Для trial
 * дополнительно проверяется e-mail, а исход может быть TrialStarted или
 * TrialRefused вместо обычного Sent.
 */
class LeadViewModel(
  private val repo: ClubRepository,
  initialNeed: String,
  initialMessage: String = "",
  initialName: String = "",
  val member: Boolean = false,
) : ViewModel() {

  // Момент открытия формы: в заявке передаётся, сколько секунд прошло до отправки.
  private val openedAt = System.currentTimeMillis()

  var need by mutableStateOf(initialNeed)
  var name by mutableStateOf(initialName)
  var contact by mutableStateOf("")
  var email by mutableStateOf("")
  var message by mutableStateOf(initialMessage)
  var consent by mutableStateOf(false)

  var loading by mutableStateOf(false)
    private set
  var error by mutableStateOf<Int?>(null)
    private set
  var state by mutableStateOf<LeadState>(LeadState.Form)
    private set

  /**
   * The e-mail check depends on the current need value, so editing need turns that check on or
   * off.
   */
  val isTrial: Boolean get() = need == "trial"

  fun submit() {
    // Taps during a send are ignored, because loading is cleared only after sendLead returns.
    if (loading) return

    // Контакт годится, если в нём не меньше 10 цифр (телефон) или это
    // Telegram-ник / ссылка t.me.
    val digits = contact.count { it.isDigit() }
    // An optional @ or http(s)://t.me/ prefix, then a letter followed by 4 to 31 letters, digits
    // or underscores: "@ab_cd" passes and "@abcd" fails.
    val tgHandle = contact.trim().matches(Regex("^(?:@|https?://t\\.me/)?[A-Za-z][A-Za-z0-9_]{4,31}$"))

    // Only the first failure is reported, so a blank name hides a bad contact.
    error = when {
      name.isBlank() -> R.string.lead_err_name
      digits < 10 && !tgHandle -> R.string.lead_err_contact
      isTrial && !email.trim().matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) -> R.string.lead_err_email
      !consent -> R.string.lead_err_consent
      else -> null
    }
    if (error != null) return

    loading = true
    viewModelScope.launch {
      // Whole seconds since the view model was created: 2999 ms gives 2.
      val elapsed = (System.currentTimeMillis() - openedAt) / 1000
      val outcome = repo.sendLead(LeadForm(need, name, contact, email, message, elapsed))
      loading = false
      when (outcome) {
        LeadOutcome.Sent -> {
          Analytics.event(Events.LEAD_SUBMITTED, mapOf("need" to need))
          state = LeadState.Sent
        }
        is LeadOutcome.TrialStarted -> {
          Analytics.event(Events.TRIAL_STARTED)
          state = LeadState.Trial(outcome.email, outcome.password, outcome.until)
        }
        is LeadOutcome.TrialRefused -> state = LeadState.TrialRefused(outcome.error)
        is LeadOutcome.Failed -> error = when {
          // The too_many error text takes priority over a network kind; any other failure shows
          // the generic server message.
          outcome.error == "too_many" -> R.string.lead_err_too_many
          outcome.kind == ErrKind.NETWORK -> R.string.err_network
          else -> R.string.err_server
        }
      }
    }
  }

}
