package ru.jallario.app

import android.content.Context

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

/**
 * Аналитика продукта (AppMetrica). Пока API-ключ пустой, SDK НЕ активируется и событий не шлёт.
 *
 * Ключ передаётся из [App.onCreate]. Имена событий — единый словарь из [Events].
 */
object Analytics {

    @Volatile
    private var enabled = false

    fun init(context: Context, apiKey: String) {
        if (apiKey.isBlank()) return  // нет ключа → молчим, ничего не шлём
        val config = AppMetricaConfig.newConfigBuilder(apiKey).withLocationTracking(false).build()
        AppMetrica.activate(context.applicationContext, config)
        enabled = true
    }

    fun event(name: String, params: Map<String, Any> = emptyMap()) {
        // Events sent before a successful init are dropped, not queued.
        if (!enabled) return
        if (params.isEmpty()) AppMetrica.reportEvent(name) else AppMetrica.reportEvent(name, params)
    }
}
