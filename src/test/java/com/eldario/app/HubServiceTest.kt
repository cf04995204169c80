package com.eldario.app

import android.os.Looper
import androidx.core.app.NotificationCompat
import com.eldario.app.example.ReactNativeHost
import com.eldario.app.gps.AppGpsForegroundService
import com.eldario.app.gps.AppGpsModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signalrhub.SignalRHub

@RunWith(RobolectricTestRunner::class)
class HubServiceTest {
    private val host = ReactNativeHost(RuntimeEnvironment.getApplication())
    private val module = host.modules.getValue("AppGpsModule") as AppGpsModule
    private val hub = SignalRHub(acceptedTokens = setOf("good-token"), servedMethods = setOf("position"))

    @After
    fun stopHub() {
        module.stopForegroundService()
        host.runUntil(200) { false }
        hub.close()
    }

    private fun start(accessToken: String) = module.startForegroundService(JavaOnlyMap.of(
        "hubUrl", hub.url, "accessToken", accessToken, "subscribeToMethods", JavaOnlyArray.of("position"),
        "channelId", "hub", "channelName", "Hub", "channelDescription", "Hub connection",
        "notificationId", 7, "notificationTitle", "Tracking", "notificationDescription", "Connected",
    ))

    private fun awaitEvent(name: String, count: Int = 1): ReadableMap {
        assertTrue("no $name event", host.runUntil(5000) { host.eventsNamed(name).size >= count })
        return host.eventsNamed(name)[count - 1] as ReadableMap
    }

    private fun invoke(method: String, args: String, invocationId: Int) =
        module.invokeMethod(JavaOnlyMap.of("method", method, "args", args, "invocationId", invocationId))

    @Test
    fun serviceConnectsInTheForegroundRelaysServedCallsAndStopsQuietly() {
        start("good-token")
        assertTrue(awaitEvent("connected").getString("connectionId")!!.isNotEmpty())
        val service = shadowOf(host.service(AppGpsForegroundService::class.java))
        assertEquals("Tracking", service.lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TITLE))

        invoke("position", """[{"lat":52.1}]""", 4)
        val call = awaitEvent("receivedMethodCall")
        assertEquals("position", call.getString("target"))
        assertEquals("""{"lat":52.1}""", call.getString("arg"))
        val result = awaitEvent("invocationResult")
        assertEquals(4, result.getInt("invocationId"))
        assertNull(result.getString("error"))

        module.stopForegroundService()
        host.runUntil(1000) { false }
        assertTrue(service.isStoppedBySelf)
        assertTrue(service.isForegroundStopped)
        assertEquals(emptyList<Any?>(), host.eventsNamed("disconnected"))
    }

    @Test
    fun setTimeoutEmitsItsIdOnceTheDelayHasPassed() {
        module.setTimeout(5, 1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertEquals(emptyList<Any?>(), host.eventsNamed("setTimeoutElapsed"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(5, (host.eventsNamed("setTimeoutElapsed").single() as ReadableMap).getInt("id"))
    }

    @Test
    fun refusedTokenDisconnectsAndReconnectWithAGoodOneConnects() {
        start("stale-token")
        assertTrue(awaitEvent("disconnected").getString("error")!!.contains("401"))
        module.reconnect(JavaOnlyMap.of("accessToken", "good-token"))
        awaitEvent("connected")
    }

    @Test
    fun invocationTheHubRejectsReportsItsError() {
        start("good-token")
        awaitEvent("connected")
        invoke("unknown", "[]", 9)
        val result = awaitEvent("invocationResult")
        assertEquals(9, result.getInt("invocationId"))
        assertTrue(result.getString("error")!!.contains("unknown"))
    }

    @Test
    fun startWithoutSubscribeToMethodsThrowsAndStartsNothing() {
        assertThrows(RuntimeException::class.java) { module.startForegroundService(JavaOnlyMap.of("hubUrl", hub.url, "notificationId", 7)) }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun hubThatStopsWhileConnectedGivesDisconnectedWithAnError() {
        start("good-token")
        awaitEvent("connected")
        hub.close()
        assertTrue(awaitEvent("disconnected").getString("error")!!.isNotEmpty())
    }
}
