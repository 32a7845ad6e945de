/*
 * Calls container.prefs.setNotifAsked(), the same single step markNotifAsked performs.
 */
package ru.jallario.app.ui

import ru.jallario.app.AppContainer

suspend fun markNotifAskedAgain(container: AppContainer) { container.prefs.setNotifAsked() }
