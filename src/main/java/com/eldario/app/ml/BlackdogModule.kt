/*
 * Bridges React Native JavaScript to a native camera tracker. startLiveTracking reads the options,
 * builds a rider or horse tracker, wires its frame-rate and detection callbacks to JS events,
 * starts it and stores it in the BlackdogState singleton. The stop and recording methods read that
 * shared state back, rider first, and act on whichever tracker is stored. So start must succeed
 * before they can do anything; without a stored tracker they reject with INVALID_STATE. Tracker
 * failures reach JS either with the BlackdogException's own code or as UNEXPECTED_ERROR.
 */
package com.eldario.app.ml

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.eldario.app.ml.horses.HorseCameraTracker
import com.eldario.app.ml.riders.RiderCameraTracker
import org.bytedeco.javacv.FFmpegFrameRecorder

class BlackdogModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /* -------------------------- Enums -------------------------- */

    private enum class TrackingMode(val value: String) {
        RIDER("rider"),
        HORSE("horse"),
    }

    /**
     * These strings are the event names that JS subscribes to through the device event emitter.
     */
    private enum class EventName(val value: String) {
        TRACKING_ERROR("trackingError"),
        LIVE_FPS_CHANGE("liveFpsChange"),
        DETECTION_STATUS_CHANGE("detectionStatusChange"),
    }

    override fun getName() = "BlackdogModule"

    /* -------------------------- JS bridge -------------------------- */

    @ReactMethod
    fun addListener(eventName: String) {
        // Needed for RN built in Event Emitter Calls.
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // Needed for RN built in Event Emitter Calls.
    }

    /**
     * One tracker of either kind may be stored at a time, so a second start is rejected while one
     * exists, even if it asks for the other mode.
     */
    @ReactMethod
    fun startLiveTracking(options: ReadableMap, promise: Promise) {
        if (BlackdogState.getInstance().riderCameraTracker != null || BlackdogState.getInstance().horseCameraTracker != null) {
            promise.reject(BlackdogErrorCode.INVALID_STATE.value, "Already tracking")
            return
        }

        // A null trackingMode rejects with INVALID_ARGUMENT before any tracker is built.
        val trackingModeRaw = options.getString("trackingMode")
            ?: run {
                promise.reject(BlackdogErrorCode.INVALID_ARGUMENT.value, "Missing trackingMode")
                return
            }

        // Matching is case-sensitive: "horse" gives HORSE, but "Horse" gives null and is rejected
        // below.
        val trackingMode = TrackingMode.entries.firstOrNull { it.value == trackingModeRaw }

        if (trackingMode === null) {
            promise.reject(BlackdogErrorCode.INVALID_ARGUMENT.value, "Invalid trackingMode")
            return
        }

        // An absent key means a non-colored preview.
        val isColoredPreview = if (options.hasKey("isColoredPreview")) {
            options.getBoolean("isColoredPreview")
        } else {
            false
        }

        // Turns a tracker frame-rate report into a liveFpsChange event; for example, 30 is sent to
        // JS as {fps: 30}.
        val fpsChangeListener = { fps: Int ->
            val params = Arguments.createMap().apply {
                putInt("fps", fps)
            }
            emitJsEvent(EventName.LIVE_FPS_CHANGE, params)
        }

        // Sends detectionStatusChange with {isDetected: true or false} each time the callback
        // runs.
        val poseDetectedListener = { isDetected: Boolean ->
            val params = Arguments.createMap().apply {
                putBoolean("isDetected", isDetected)
            }
            emitJsEvent(EventName.DETECTION_STATUS_CHANGE, params)
        }

        val poseDetectedEmitter = PoseDetectedEmitter(poseDetectedListener)

        // The tracker goes into shared state only after start() returns, so a failed start leaves
        // the state empty and a later start can try again.
        try {
            if (trackingMode == TrackingMode.RIDER) {
                val tracker = RiderCameraTracker(reactApplicationContext)

                tracker.isColoredPreview = isColoredPreview
                tracker.fpsChangeListener = fpsChangeListener
                tracker.poseDetectedEmitter = poseDetectedEmitter
                tracker.start()

                BlackdogState.getInstance().riderCameraTracker = tracker
            } else if (trackingMode == TrackingMode.HORSE) {
                val tracker = HorseCameraTracker(reactApplicationContext)

                tracker.isColoredPreview = isColoredPreview
                tracker.fpsChangeListener = fpsChangeListener
                tracker.poseDetectedEmitter = poseDetectedEmitter
                tracker.start()

                BlackdogState.getInstance().horseCameraTracker = tracker
            }
        } catch (error: BlackdogException) {
            // A BlackdogException already carries its own error code, which is passed to JS
            // unchanged.
            promise.reject(error.code.value, error.message)
            return
        } catch (error: Throwable) {
            promise.reject(
                BlackdogErrorCode.UNEXPECTED_ERROR.value,
                "Tracking start error ${error.message}"
            )
            return
        }

        // Resolves with no value once the tracker is started and stored.
        promise.resolve(null)
    }

    /**
     * Rider is checked before horse; since start keeps both from being set at once, only one of
     * them is ever set.
     */
    @ReactMethod
    @Throws(FFmpegFrameRecorder.Exception::class)
    fun stopLiveTracking(promise: Promise) {
        val tracker = BlackdogState.getInstance().riderCameraTracker
            ?: BlackdogState.getInstance().horseCameraTracker
            ?: run {
                promise.reject(BlackdogErrorCode.INVALID_STATE.value, "Not currently tracking")
                return
            }

        // The tracker leaves shared state before it is closed, so an error from closing it (such
        // as the recorder's) rejects this call and still lets a later start go ahead.
        BlackdogState.getInstance().riderCameraTracker = null
        BlackdogState.getInstance().horseCameraTracker = null
        try {
            tracker.close()
        } catch (error: Throwable) {
            promise.reject(
                BlackdogErrorCode.UNEXPECTED_ERROR.value,
                "Tracking stop error ${error.message}"
            )
            return
        }

        promise.resolve(null)
    }

    @ReactMethod
    fun startLiveTrackingRecording(options: ReadableMap, promise: Promise) {
        val tracker = BlackdogState.getInstance().riderCameraTracker
            ?: BlackdogState.getInstance().horseCameraTracker
            ?: run {
                promise.reject(BlackdogErrorCode.INVALID_STATE.value, "Not currently tracking")
                return
            }
        val outURI = options.getString("outputVideoUri")
        if (outURI == null) {
            promise.reject(BlackdogErrorCode.INVALID_ARGUMENT.value, "Missing outputVideoUri")
            return
        }

        if (!outURI.startsWith("file://")) {
            promise.reject(BlackdogErrorCode.INVALID_ARGUMENT.value, "outputVideoUri doesn't have file:// schema: $outURI")
            return
        }

        // Strip the file:// prefix
        val outPath = outURI.substring(7)
        try {
            // The promise resolves only after startRecording returns without throwing.
            tracker.startRecording(outPath)
            promise.resolve(null)
        } catch (error: BlackdogException) {
                promise.reject(error.code.value, error.message)
        } catch (error: Throwable) {
            promise.reject(
                BlackdogErrorCode.UNEXPECTED_ERROR.value,
                "Recording start error ${error.message}"
            )
        }
    }

    @ReactMethod
    fun stopLiveTrackingRecording(promise: Promise) {
        val tracker = BlackdogState.getInstance().riderCameraTracker
            ?: BlackdogState.getInstance().horseCameraTracker
            ?: run {
                promise.reject(BlackdogErrorCode.INVALID_STATE.value, "Not currently tracking")
                return
            }

            try {
                // Whatever stopRecording returns is handed to JS as the promise's value.
                promise.resolve(tracker.stopRecording())
            } catch (error: BlackdogException) {
                    promise.reject(error.code.value, error.message)
            } catch (error: Throwable) {
                promise.reject(
                    BlackdogErrorCode.UNEXPECTED_ERROR.value,
                    "Recording stop error ${error.message}"
                )
            }
    }

    /* -------------------------- Android → JS -------------------------- */

    private fun emitJsEvent(eventName: EventName, params: WritableMap) {
        // The emitter is looked up on each call, and JS listeners registered under the event's
        // name receive the params map.
        val module = reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

        module.emit(eventName.value, params)
    }
}
