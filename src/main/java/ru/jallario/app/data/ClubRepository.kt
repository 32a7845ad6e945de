package ru.jallario.app.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Тело заявки. Для пробного доступа `need` = "obuchenie" + program/program_title,
 * иначе `need` = выбранный пункт. Сообщение обрезается до 2000 символов.
 */
fun leadBody(form: LeadForm, appVersion: String): JsonObject = buildJsonObject {
    // Name and contact are trimmed, and the contact field is sent under the phone key.
    put("name", form.name.trim())
    put("phone", form.contact.trim())
    put("consent", true)
    put("source", "app")
    put("page", "android-app")
    put("utm", "app=android&v=$appVersion")
    put("company", "")
    put("elapsed", form.elapsedSec)
    // For a trial request the fixed value replaces the chosen need, so form.need is not sent then.
    put("need", if (form.isTrial) "obuchenie" else form.need)
    if (form.isTrial) {
        put("program", "undecided")
        put("program_title", "Пробный доступ из приложения")
    }
    // A blank message adds no key. Otherwise the text is trimmed before being cut, so at most 2000
    // characters are sent.
    if (form.message.isNotBlank()) {
        put("message", form.message.trim().take(2000))
    }
}

/** Собрать текстовое описание лота для поля `message`; ссылки берутся только https. */
internal fun leadTextForLot(lot: Lot): String = listOfNotNull(
    "Лот: " + lot.title.ifBlank { "без названия" },
    lot.region?.takeIf { it.isNotBlank() },
    listOfNotNull(
        lot.auctionNo.takeIf { it.isNotBlank() }?.let { "торги $it" },
        lot.lotNo.takeIf { it.isNotBlank() }?.let { "лот $it" },
        lot.etp?.takeIf { it.isNotBlank() },
    ).joinToString(", ").takeIf { it.isNotBlank() },
    lot.efrsb?.takeIf { it.startsWith("https://") },
    lot.etpUrl?.takeIf { it.startsWith("https://") },
).joinToString("\n")
