package com.eldario.app

import com.eldario.app.example.ReactNativeHost
import com.eldario.app.ml.BlackdogModule
import org.junit.After
import org.robolectric.RuntimeEnvironment

/** BlackdogModule as BlackdogPackage creates it; whatever tracker a test leaves running is stopped. */
abstract class TrackingSession {
    protected val host = ReactNativeHost(RuntimeEnvironment.getApplication())
    protected val module = host.modules.getValue("BlackdogModule") as BlackdogModule

    @After
    fun stopTracking() {
        // When nothing is tracking this rejects, which is ignored.
        module.stopLiveTracking(ReactNativeHost.RecordingPromise())
        // Runs 100 ms so the stop completes before the next test.
        host.runUntil(100) { false }
    }
}
