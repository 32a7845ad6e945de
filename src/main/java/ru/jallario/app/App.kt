/*
 * Sets up the process-wide dependency container at start-up and provides Coil's shared image
 * loader. onCreate runs its steps in a fixed order: analytics, the notification channel, building
 * the container, starting the repository, then scheduling periodic sync. The image loader borrows
 * the container's HTTP client, so image requests share its cookies and headers.
 */
package ru.jallario.app

import android.app.Application
import android.content.Context

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.network.okhttp.OkHttpNetworkFetcherFactory

import ru.jallario.app.notify.ReminderScheduler

class App : Application(), SingletonImageLoader.Factory {
    /**
     * Assigned only in onCreate; the private setter stops other classes from replacing it.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        Analytics.init(this, BuildConfig.APPMETRICA_KEY)   // пусто → SDK молчит
        ReminderScheduler.createChannel(this)
        // The container must exist before the next two calls use it.
        container = AppContainer(this)
        container.repository.start()
        container.reminders.schedulePeriodicSync()
    }

    // Coil грузит фото/лого через наш общий OkHttp (тот же cookie-jar/UA).
    override fun newImageLoader(context: Context): ImageLoader =
        ImageLoader.Builder(context)
            .components { add(OkHttpNetworkFetcherFactory(callFactory = { container.http })) }
            .build()
}
