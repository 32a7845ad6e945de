/*
 * Wraps a permission request as a plain no-argument callback that hands the launcher and the
 * permitted state to the shared requestPermission helper.
 */
package ru.jallario.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Запрос разрешения через [permissionLauncher] с отметкой в [permitted].
 */
internal class RequestPermissionAction(
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val permitted: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        requestPermission(permissionLauncher, permitted)
    }
}
