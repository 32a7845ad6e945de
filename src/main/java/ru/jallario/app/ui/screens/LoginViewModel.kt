/*
 * Holds Compose-observable state for a staged sign-in screen and drives it through the repository.
 * submit dispatches on stage: the password step calls login and the TOTP step calls loginTotp,
 * both through perform, which turns the LoginOutcome into a stage change or an error string id;
 * the new-password step calls setPassword itself. While a request runs, loading makes submit
 * return early, and a failed password-step attempt fetches a fresh captcha.
 */
package ru.jallario.app.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.jallario.app.Analytics
import ru.jallario.app.Events
import ru.jallario.app.R
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.LoginOutcome
import ru.jallario.app.data.Res

/** Состояние экрана входа: пароль с капчей, код TOTP, смена пароля. */
class LoginViewModel(private val repo: ClubRepository) : ViewModel() {
    var email by mutableStateOf("")
    var password by mutableStateOf("")
    var captchaAnswer by mutableStateOf("")
    /**
     * Null means no usable image, and submit then skips the captcha-answer check.
     */
    var captcha by mutableStateOf<ImageBitmap?>(null)
        private set

    /** Картинку капчи не удалось получить или декодировать. */
    var captchaFailed by mutableStateOf(false)
        private set
    var code by mutableStateOf("")
    var newPassword by mutableStateOf("")
    var stage by mutableStateOf(LoginStage.PASSWORD)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<Int?>(null)
        private set

    init {
        // Капчу тянем сразу при открытии экрана.
        reloadCaptcha()
    }

    fun reloadCaptcha() {
        // Новая картинка — старый ответ к ней не подходит, поле чистим.
        captchaAnswer = ""
        viewModelScope.launch {
            // A null from repo.captcha(), a null decode result or a thrown decode error all leave
            // captcha null.
            captcha = repo.captcha()?.let { bytes ->
                runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
            }
            // Recomputed on every reload, so it reflects only the latest attempt.
            captchaFailed = captcha == null
        }
    }

    fun submit() {
        // Blocks a second request while one is in flight; loading is cleared only after the
        // launched call returns.
        if (loading) return
        error = null
        when (stage) {
            LoginStage.PASSWORD -> when {
                email.isBlank() || password.isBlank() -> error = R.string.login_err_empty
                captcha != null && captchaAnswer.isBlank() -> error = R.string.login_err_captcha
                else -> perform { repo.login(email, password, captchaAnswer) }
            }
            // Only the length is checked: "12345" is rejected, while any six or more characters
            // are sent.
            LoginStage.TOTP -> if (code.length < 6) {
                error = R.string.login_err_code
            } else perform { repo.loginTotp(code) }

            LoginStage.NEW_PASSWORD -> {
                if (newPassword.length < 8) {
                    error = R.string.login_err_short
                    return
                }
                loading = true
                viewModelScope.launch {
                    val r = repo.setPassword(newPassword)
                    loading = false
                    // On success nothing changes here and stage stays NEW_PASSWORD.
                    if (r is Res.Err) error = messageFor(r.error, r.kind)
                }
            }
        }
    }

    private fun perform(call: suspend () -> LoginOutcome) {
        loading = true
        viewModelScope.launch {
            // loading is reset for every outcome before the result is inspected.
            val out = call()
            loading = false
            when (out) {
                is LoginOutcome.Success -> {
                    Analytics.event(Events.LOGIN)
                    // A Success without mustChangePassword leaves stage unchanged.
                    if (out.mustChangePassword) stage = LoginStage.NEW_PASSWORD
                }
                LoginOutcome.NeedTotp -> stage = LoginStage.TOTP
                is LoginOutcome.Failed -> {
                    error = messageFor(out.error, out.kind)
                    // «expired» — возвращаем на шаг с паролем.
                    if (out.error == "expired") stage = LoginStage.PASSWORD
                    // На шаге пароля после ошибки берём новую капчу.
                    if (stage == LoginStage.PASSWORD) reloadCaptcha()
                }
            }
        }
    }

    /** Код ошибки сервера → строка. Неизвестный код → сообщение по виду ошибки (сеть или сервер). */
    private fun messageFor(code: String?, kind: ErrKind): Int = when (code) {
        "expired" -> R.string.login_err_expired
        "bad_credentials" -> R.string.login_err_bad
        "too_short" -> R.string.login_err_short
        "bad_code" -> R.string.login_err_code
        "too_many", "banned" -> R.string.login_err_too_many
        "blocked" -> R.string.login_err_blocked
        "captcha_required" -> R.string.login_err_captcha_wrong
        "empty" -> R.string.login_err_empty
        else -> if (kind == ErrKind.NETWORK) R.string.err_network else R.string.err_server
    }
}
