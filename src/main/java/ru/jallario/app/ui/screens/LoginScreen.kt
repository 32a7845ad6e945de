package ru.jallario.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.AppTextField
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Вход: пароль с капчей, затем (если нужно) код TOTP или новый пароль. */
@Composable
fun LoginScreen(vm: LoginViewModel, onBack: () -> Unit, onLead: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.login_title), onBack)
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppCard {
                when (vm.stage) {
                    LoginStage.PASSWORD -> {
                        Caption(stringResource(R.string.login_lead))
                        AppTextField(vm.email, { vm.email = it.trim() }, stringResource(R.string.login_email), KeyboardType.Email, capitalize = false)
                        AppTextField(vm.password, { vm.password = it }, stringResource(R.string.login_password), KeyboardType.Password, visualTransformation = PasswordVisualTransformation(), capitalize = false)
                        Text(stringResource(R.string.login_captcha), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            val captcha = vm.captcha
                            if (captcha != null) {
                                Image(captcha, stringResource(R.string.login_captcha_image), Modifier.height(56.dp))
                            } else if (vm.captchaFailed) {
                                Caption(stringResource(R.string.login_captcha_failed))
                            }
                            TextButton(onClick = { vm.reloadCaptcha() }) { Text(stringResource(R.string.login_captcha_reload), color = Palette.accent) }
                        }
                        AppTextField(vm.captchaAnswer, { vm.captchaAnswer = it.trim() }, stringResource(R.string.login_captcha_answer), capitalize = false)
                    }
                    LoginStage.TOTP -> {
                        Caption(stringResource(R.string.login_totp_lead))
                        // Only digits, at most six.
                        AppTextField(vm.code, { vm.code = it.filter { c -> c.isDigit() }.take(6) }, stringResource(R.string.login_totp), KeyboardType.Number)
                    }
                    LoginStage.NEW_PASSWORD -> {
                        Caption(stringResource(R.string.login_new_lead))
                        AppTextField(vm.newPassword, { vm.newPassword = it }, stringResource(R.string.login_new_password), KeyboardType.Password, visualTransformation = PasswordVisualTransformation(), capitalize = false)
                    }
                }
                vm.error?.let { Text(stringResource(it), color = Palette.red, style = MaterialTheme.typography.bodyMedium) }
                PrimaryButton(stringResource(R.string.login_submit), { vm.submit() }, loading = vm.loading)
            }
            AppCard(containerColor = Palette.accentTint, borderColor = Palette.accentLine) {
                Text(stringResource(R.string.login_no_account), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                Caption(stringResource(R.string.login_no_account_text))
                SecondaryButton(stringResource(R.string.lead_submit_trial), onLead)
            }
        }
    }
}
