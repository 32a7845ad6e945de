package ru.jallario.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.jallario.app.AppContainer
import ru.jallario.app.data.Auth
import ru.jallario.app.ui.screens.SplashScreen

@Composable
fun AppRoot(container: AppContainer) {
    val repo = container.repository
    val auth by repo.auth.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Collects the repository's one-off UI events for the whole lifetime of the root.
    LaunchedEffect(Unit) {
        // SESSION_EXPIRED shows the session-expired toast.
        repo.events.collect(SessionExpiredCollector(context))
    }
    // Binding auth to a local lets the Member branch smart-cast, since a delegated property can't
    // be smart-cast; state then reaches MemberNavigation as Auth.Member.
    when (val state = auth) {
        Auth.Checking -> SplashScreen()
        Auth.Guest -> GuestNavigation(container)
        is Auth.Member -> MemberNavigation(container, state)
    }
}
