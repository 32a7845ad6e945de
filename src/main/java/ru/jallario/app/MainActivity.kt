/*
 * Single activity hosting the Compose UI. It reads a lot_id extra from the launch intent and from
 * later intents, and puts it into the container's openLotRequest flow so the UI can open that lot.
 */
package ru.jallario.app

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

import ru.jallario.app.ui.AppRoot
import ru.jallario.app.ui.theme.AppTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge со светлыми системными барами: прозрачный статус-бар, белая панель навигации.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.light(
                scrim = android.graphics.Color.WHITE,
                darkScrim = android.graphics.Color.WHITE,
            ),
        )
        super.onCreate(savedInstanceState)
        // App.onCreate has already run, so the container is initialized.
        val container = (application as App).container
        // Handled before setContent, so a pending lot request is already waiting when the UI first
        // collects it.
        handleIntent(intent)
        setContent {
            AppTheme { AppRoot(container) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // -1 marks a missing extra. Negative ids are ignored, while 0 is accepted.
        val lotId = intent?.getLongExtra("lot_id", -1L) ?: -1L
        // StateFlow does not emit again when the new id equals the current value.
        if (lotId >= 0) {
            (application as App).container.openLotRequest.value = lotId
        }
        // The extra is removed so that handling this same intent again does not repeat the
        // request.
        intent?.removeExtra("lot_id")
    }
}
