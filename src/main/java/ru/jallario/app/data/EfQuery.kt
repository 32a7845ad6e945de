package ru.jallario.app.data

import java.net.URLEncoder

/** Параметры запроса списка. Пустые поля не уходят в URL (см. [toQuery]). */
data class EfQuery(
  val q: String = "",
  val cat: String = "",
  val kind: String = "",
  val region: String = "",
  val status: String = "open",
  val sort: String = "deadline"
) {
  /** Собирает query-строку только из непустых полей, в конце добавляет offset. */
  fun toQuery(offset: Int): String {
    // With defaults and offset 20 this gives status=open&sort=deadline&offset=20; URLEncoder turns
    // spaces into "+".
    val params = listOf(
      "q" to q, "cat" to cat, "kind" to kind, "region" to region,
      "status" to status, "sort" to sort
    ).filter { it.second.isNotEmpty() }
      .map { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
      .toMutableList()
    // Offset is always appended, even 0, so the result is never empty.
    params.add("offset=$offset")
    return params.joinToString("&")
  }
}
