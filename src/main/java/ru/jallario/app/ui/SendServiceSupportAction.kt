/*
 * Sends the text captured at construction to support under a fixed topic string, returning the
 * repository's Res unchanged.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.OkResponse
import ru.jallario.app.data.Res

/** Отправка [deletionText] в поддержку с темой «service». */
internal class SendServiceSupportAction(
    private val repo: ClubRepository,
    private val deletionText: String,
) : suspend () -> Res<OkResponse> {
    override suspend fun invoke(): Res<OkResponse> = repo.sendSupport("service", deletionText)
}
