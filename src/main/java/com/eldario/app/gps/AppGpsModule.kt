/*
 * Connects JavaScript to the foreground service `AppGpsForegroundService` in both directions. Each
 * command method builds an explicit Intent with a command action and extras copied from the JS
 * options map, then delivers it through `startForegroundService`. The service's replies arrive as
 * in-process local broadcasts. The receiver registered at construction converts each one into a JS
 * device event with the same payload keys. `setTimeout` emits its event locally, without going
 * through the service, and all emitted events pass through `emitJsEvent`.
 */
package com.eldario.app.gps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AppGpsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * The string values are the event names JS subscribes to. The first four correspond one-to-one
     * to the broadcast actions in `init`, while `SET_TIMEOUT_ELAPSED` is raised only by
     * `setTimeout`.
     */
    private enum class EventName(val value: String) {
        CONNECTED("connected"),
        DISCONNECTED("disconnected"),
        RECEIVED_METHOD_CALL("receivedMethodCall"),
        INVOCATION_RESULT("invocationResult"),
        SET_TIMEOUT_ELAPSED("setTimeoutElapsed"),
    }

    /**
     * JS looks the module up by the string returned here, so renaming it breaks every JS caller.
     */
    override fun getName(): String {
        return "AppGpsModule"
    }

    /**
     * The receiver is registered once, while the module is being constructed, so broadcasts sent
     * before that point are never seen.
     */
    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.eldario.app.gps.AppGpsForegroundService.connected")
        intentFilter.addAction("com.eldario.app.gps.AppGpsForegroundService.disconnected")
        intentFilter.addAction("com.eldario.app.gps.AppGpsForegroundService.receivedMethodCall")
        intentFilter.addAction("com.eldario.app.gps.AppGpsForegroundService.invocationResult")
        // `LocalBroadcastManager` delivers only broadcasts sent inside this app's process, so the
        // service must send these actions through the same manager.
        LocalBroadcastManager.getInstance(reactApplicationContext).registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // The `when` below has no else branch, so a null intent or an action outside
                    // the four listed ones produces no event.
                    if (context == null || intent == null) return
                    when (intent.action) {
                        "com.eldario.app.gps.AppGpsForegroundService.connected" -> {
                            // `getStringExtra` yields null when the extra is absent, and
                            // `putString` forwards that null to JS instead of dropping the key.
                            val connectionId =
                                intent.getStringExtra("connectionId")
                            emitJsEvent(
                                EventName.CONNECTED,
                                Arguments.createMap().apply { putString("connectionId", connectionId) })
                        }
                        "com.eldario.app.gps.AppGpsForegroundService.disconnected" -> {
                            val error = intent.getStringExtra("error")
                            emitJsEvent(
                                EventName.DISCONNECTED,
                                Arguments.createMap().apply { putString("error", error) })
                        }
                        "com.eldario.app.gps.AppGpsForegroundService.receivedMethodCall" -> {
                            val target =
                                intent.getStringExtra("target")
                            val arg = intent.getStringExtra("arg")
                            emitJsEvent(
                                EventName.RECEIVED_METHOD_CALL,
                                Arguments.createMap().apply {
                                    putString("target", target)
                                    putString("arg", arg)
                                })
                        }
                        "com.eldario.app.gps.AppGpsForegroundService.invocationResult" -> {
                            // An invocation result without an id extra reaches JS with
                            // `invocationId` set to -1, so JS should never choose -1 as a real id.
                            val invocationId =
                                intent.getIntExtra("invocationId", -1)
                            val error = intent.getStringExtra("error")
                            emitJsEvent(
                                EventName.INVOCATION_RESULT,
                                Arguments.createMap().apply {
                                    putInt("invocationId", invocationId)
                                    putString("error", error)
                                })
                        }
                    }
                }
            },
            intentFilter
        )
    }

    @ReactMethod
    fun startForegroundService(options: ReadableMap) {
        // Every command uses an explicit component Intent, and the service tells commands apart
        // only by the action string set on the next line.
        val intent = Intent(reactApplicationContext, AppGpsForegroundService::class.java)
        intent.action = "com.eldario.app.gps.AppGpsForegroundService.start"
        intent.putExtra("hubUrl", options.getString("hubUrl"))
        intent.putExtra("accessToken", options.getString("accessToken"))
        // This list is the only option checked here. If it is missing, the exception is thrown
        // before any Intent is sent, so the service is not started.
        val subscribeToMethods = options.getArray("subscribeToMethods") ?: throw RuntimeException("Missing required value 'subscribeToMethods'.")
        // A `ReadableArray` cannot be placed in an Intent, so it is copied into a plain string
        // array. For example, `["a","b"]` becomes an `Array` of size 2.
        intent.putExtra("subscribeToMethods", Array(subscribeToMethods.size()) { subscribeToMethods.getString(it) })
        intent.putExtra("channelId", options.getString("channelId"))
        intent.putExtra("channelName", options.getString("channelName"))
        intent.putExtra("channelDescription", options.getString("channelDescription"))
        intent.putExtra("notificationId", options.getInt("notificationId"))
        intent.putExtra("notificationTitle", options.getString("notificationTitle"))
        intent.putExtra("notificationDescription", options.getString("notificationDescription"))
        // On Android 8.0 and later this calls `Context.startForegroundService`, which requires the
        // service to call `startForeground` soon afterwards. On older versions it falls back to
        // `startService`.
        ActivityCompat.startForegroundService(reactApplicationContext, intent)
    }

    @ReactMethod
    fun reconnect(options: ReadableMap) {
        val intent = Intent(reactApplicationContext, AppGpsForegroundService::class.java)
        // Only the access token is passed on reconnect.
        intent.action = "com.eldario.app.gps.AppGpsForegroundService.reconnect"
        intent.putExtra("accessToken", options.getString("accessToken"))
        ActivityCompat.startForegroundService(reactApplicationContext, intent)
    }

    @ReactMethod
    fun stopForegroundService() {
        val intent = Intent(reactApplicationContext, AppGpsForegroundService::class.java)
        intent.action = "com.eldario.app.gps.AppGpsForegroundService.stop"
        // Stopping is also sent as a start command with a stop action, not through `stopService`,
        // so the service itself must handle the shutdown.
        ActivityCompat.startForegroundService(reactApplicationContext, intent)
    }

    @ReactMethod
    fun invokeMethod(options: ReadableMap) {
        val intent = Intent(reactApplicationContext, AppGpsForegroundService::class.java)
        intent.action = "com.eldario.app.gps.AppGpsForegroundService.invoke"
        intent.putExtra("method", options.getString("method"))
        intent.putExtra("args", options.getString("args"))
        intent.putExtra("invocationId", options.getInt("invocationId"))
        ActivityCompat.startForegroundService(reactApplicationContext, intent)
    }

    // Event emitter listener hooks; intentionally no-ops.
    @ReactMethod
    fun addListener(eventName: String) {
    }
    /**
     * `count` is a Double because JS numbers cross the bridge as doubles.
     */
    @ReactMethod
    fun removeListeners(count: Double) {
    }

    /**
     * The delay runs on the looper of whatever thread the bridge calls this method on, and the
     * call throws if that thread has no looper. A new Handler is created for each call and nothing
     * cancels it, so every call fires exactly once. For example, `setTimeout(7, 500)` emits
     * `setTimeoutElapsed` with `{id: 7}` after about 500 ms.
     */
    @ReactMethod
    fun setTimeout(id: Int, delayMillis: Int) {
        val handler = Handler(Looper.myLooper() ?: throw RuntimeException("The current thread doesn't run a message loop."))
        handler.postDelayed({
                            emitJsEvent(
                                EventName.SET_TIMEOUT_ELAPSED,
                                Arguments.createMap().apply { putInt("id", id) })
                            },
                            delayMillis.toLong())
    }

    /**
     * Every event goes through this single path, `RCTDeviceEventEmitter`, using the enum's string
     * value as the JS event name.
     */
    private fun emitJsEvent(eventName: EventName, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName.value, params)
    }
}
