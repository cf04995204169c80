package com.eldario.app

import com.eldario.app.example.ReactNativeHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BlackdogPackageTest {
    @Test
    fun givesTheTwoModulesAndTheTwoViewManagers() {
        val host = ReactNativeHost(RuntimeEnvironment.getApplication())
        assertEquals(setOf("BlackdogModule", "AppGpsModule"), host.modules.keys)
        assertEquals(setOf("BlackdogLive", "HorseMovie"), host.viewManagers.keys)
    }
}
