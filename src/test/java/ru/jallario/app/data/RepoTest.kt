/*
 * Gives the repository tests the App container's repository and two helpers: await, which suspends
 * up to 15 seconds for a StateFlow value that matches a predicate, and signIn, which waits out
 * Checking and asserts a plain successful login.
 */
package ru.jallario.app.data

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import ru.jallario.app.App
import ru.jallario.stubs.device.DeviceTest

/** Base of the repository tests: the repository as App.onCreate builds it, against the class's server. */
abstract class RepoTest : DeviceTest() {
    val app get() = RuntimeEnvironment.getApplication() as App
    val repo get() = app.container.repository

    suspend fun <T> StateFlow<T>.await(p: (T) -> Boolean): T = withTimeout(15_000) { first(p) }

    suspend fun signIn(email: String, password: String) {
        repo.auth.await { it != Auth.Checking }
        assertEquals(LoginOutcome.Success(false), repo.login(email, password, ""))
    }
}
