package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository

// URL страницы PDF по id материала и номеру страницы.
fun pdfPageUrlOf(repo: ClubRepository): (Long, Int) -> String = { id, page ->
    repo.pdfPageUrl(id, page)
}
