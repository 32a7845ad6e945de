/*
 * Loads a feed post through the repository, passing along only the key's id.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.FeedPost
import ru.jallario.app.data.Res

// загрузка поста по ключу.
suspend fun loadPost(
    repo: ClubRepository,
    key: PostKey
): Res<FeedPost> {
    return repo.post(key.id)
}
