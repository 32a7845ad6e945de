package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository

/** Гостевая навигация: загружает site-лоты, если они ещё не загружены. */
internal suspend fun refreshSiteLotsIfMissing(repo: ClubRepository) {
    // Any non-null data skips the call. Only a null value triggers refreshSiteLots.
    if (repo.siteLots.value.data == null) repo.refreshSiteLots()
}
