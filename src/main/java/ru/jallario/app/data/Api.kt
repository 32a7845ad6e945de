/*
 * Sends JSON requests with OkHttp on the IO dispatcher and wraps the results in Res. get and post
 * build a request from base plus path and pass it to execute, which decodes the body with the
 * caller's serializer. Failed HTTP responses become Res.Err, with a kind chosen by kindOf.
 */
package ru.jallario.app.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP-обёртка: JSON-запросы к [base], ответы разбираются в [Res].
 * Сетевые ошибки дают [ErrKind.NETWORK], HTTP-ошибки классифицируются по коду ответа.
 */
class Api(
    private val http: OkHttpClient,
    val base: String,
) {
    fun url(path: String) = base + path

    /**
     * The blocking execute call runs on Dispatchers.IO, so callers can suspend on the main thread.
     */
    suspend fun <T> get(path: String, serializer: KSerializer<T>): Res<T> = withContext(Dispatchers.IO) {
        execute(Request.Builder().url(base + path).get().build(), serializer)
    }

    suspend fun <T> post(path: String, body: JsonObject, serializer: KSerializer<T>): Res<T> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(base + path)
            .post(body.toString().toRequestBody(JSON))
            .build()
        execute(request, serializer)
    }

    private fun <T> execute(request: Request, serializer: KSerializer<T>): Res<T> =
        try {
            http.newCall(request).execute().use { resp ->
                val text = resp.body.string()
                if (resp.isSuccessful) {
                    // A successful response whose body fails to decode does not throw; it becomes
                    // a SERVER error with "bad_json".
                    runCatching { Res.Ok(appJson.decodeFromString(serializer, text)) }
                        .getOrElse { Res.Err(ErrKind.SERVER, resp.code, "bad_json") }
                } else {
                    // If the error body cannot be parsed, the message is null and the captcha flag
                    // is false.
                    val err = runCatching { appJson.decodeFromString(ErrorBody.serializer(), text) }.getOrNull()
                    Res.Err(kindOf(resp.code), resp.code, err?.error, err?.captcha == true)
                }
            }
        } catch (_: IOException) {
            // Only IOException is caught here, and the NETWORK error carries no HTTP code.
            Res.Err(ErrKind.NETWORK)
        }

    /**
     * 401 and 403 are matched before the 400..499 range, so 404 gives CLIENT and 500 gives SERVER.
     */
    private fun kindOf(code: Int): ErrKind = when (code) {
        401 -> ErrKind.UNAUTHORIZED
        403 -> ErrKind.FORBIDDEN
        in 400..499 -> ErrKind.CLIENT
        else -> ErrKind.SERVER
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
