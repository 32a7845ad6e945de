package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository

/** Обновление ленты лотов. */
suspend fun refreshFeed(repo: ClubRepository) { repo.refreshFeed() }
