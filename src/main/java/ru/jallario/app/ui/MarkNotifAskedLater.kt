/*
 * Performs only container.prefs.setNotifAsked(), identical to markNotifAsked and
 * markNotifAskedAgain.
 */
package ru.jallario.app.ui

import ru.jallario.app.AppContainer

suspend fun markNotifAskedLater(container: AppContainer) { container.prefs.setNotifAsked() }
