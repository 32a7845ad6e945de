package ru.jallario.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest

/** Job 1: the first run shows the start screen, a started guest the showcase, a stored session the member area. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : DeviceTest() {
    @Test
    fun launchOpensStartThenShowcaseThenMemberArea() {
        Device.run {
            waitFor(str(R.string.start_guest))
            tap(str(R.string.start_guest))
            waitFor(str(R.string.show_hero))
        }
        Device.restart()
        Device.run {
            waitFor(str(R.string.show_hero))
            tap(str(R.string.start_login))
            logIn("full@club.test", "full-pass-1")
            waitFor(str(R.string.tab_lots))
        }
        Device.restart()
        Device.run {
            waitFor("Nissan X-Trail")
        }
    }
}
