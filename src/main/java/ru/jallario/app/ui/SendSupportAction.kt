/*
 * Forwards a caller-chosen topic and text to the repository's support call, returning its Res
 * result unchanged.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.OkResponse
import ru.jallario.app.data.Res

/**
 * Отправка обращения в поддержку через [ClubRepository].
 */
internal class SendSupportAction(private val repo: ClubRepository) : suspend (String, String) -> Res<OkResponse> {
    override suspend fun invoke(topic: String, text: String): Res<OkResponse> = repo.sendSupport(topic, text)
}
