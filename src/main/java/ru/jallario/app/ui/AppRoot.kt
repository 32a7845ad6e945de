package ru.jallario.app.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.jallario.app.AppContainer
import ru.jallario.app.R
import ru.jallario.app.data.Auth
import ru.jallario.app.data.UiEvent
import ru.jallario.app.ui.screens.SplashScreen

@Composable
fun AppRoot(container: AppContainer) {
    val repo = container.repository
    val auth by repo.auth.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Collects the repository's one-off UI events for the whole lifetime of the root.
    LaunchedEffect(Unit) {
        // The when below has no else branch, so every new UiEvent type needs its own message here.
        repo.events.collect { event ->
            val text = when (event) {
                is UiEvent.EmailConfirmed ->
                    context.getString(R.string.event_email_confirmed)
            }
            Toast.makeText(context, text, Toast.LENGTH_LONG).show()
        }
    }
    // Binding auth to a local lets the Member branch smart-cast, since a delegated property can't
    // be smart-cast; state then reaches MemberNavigation as Auth.Member.
    when (val state = auth) {
        Auth.Checking -> SplashScreen()
        Auth.Guest -> GuestNavigation(container)
        is Auth.Member -> MemberNavigation(container, state)
    }
}
