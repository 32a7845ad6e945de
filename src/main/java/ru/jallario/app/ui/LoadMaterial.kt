/*
 * Loads a course material through the repository, passing along only the key's id.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.CourseMaterial
import ru.jallario.app.data.Res

internal suspend fun loadMaterial(
    repo: ClubRepository,
    key: MaterialKey
): Res<CourseMaterial> {
    return repo.material(key.id)
}
