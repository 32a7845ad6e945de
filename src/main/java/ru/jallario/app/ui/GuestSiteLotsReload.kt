package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository

/** Гостевая навигация: перезагружает site-лоты. */
internal suspend fun reloadSiteLots(repo: ClubRepository) {
    // Always refreshes, even when data is already loaded, unlike refreshSiteLotsIfMissing.
    repo.refreshSiteLots()
}
