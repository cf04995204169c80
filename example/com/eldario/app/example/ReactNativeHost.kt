package com.eldario.app.example

import android.app.Application
import android.app.Service
import android.os.Looper
import android.view.View
import com.eldario.app.ml.BlackdogPackage
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the React Native host's part under Robolectric: loads BlackdogPackage, keeps the events
 * the modules emit to JavaScript, sets view props by their ReactProp names, starts the services the
 * modules ask for, and runs the main looper as Android would.
 */
class ReactNativeHost(private val application: Application) {
    val reactContext = ReactApplicationContext(application)
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    var onEvent: ((String, Any?) -> Unit)? = null

    private val blackdogPackage = BlackdogPackage()
    val modules = blackdogPackage.createNativeModules(reactContext).associateBy { it.getName() }
    val viewManagers = blackdogPackage.createViewManagers(reactContext).associateBy { it.getName() }
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    init {
        reactContext.jsEventListener = { name, data ->
            events.add(name to data)
            onEvent?.invoke(name, data)
        }
    }

    fun <V : View> createView(manager: SimpleViewManager<V>): V =
        manager.createViewInstance(ThemedReactContext(reactContext, reactContext))

    fun setProp(manager: SimpleViewManager<*>, view: View, name: String, value: Any?) {
        manager.javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(manager, view, value)
    }

    /** Hands each intent a module started to its service, creating the service on its first intent. */
    @Suppress("UNCHECKED_CAST")
    fun deliverStartedServices() {
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: return
            val serviceClass = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(serviceClass.name) { Robolectric.buildService(serviceClass, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun <T : Service> service(serviceClass: Class<T>): T? = serviceClass.cast(services[serviceClass.name]?.get())

    /** Runs the main looper and the started services until the condition holds or the time is up. */
    fun runUntil(timeoutMillis: Long, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            deliverStartedServices()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    fun eventsNamed(name: String) = events.filter { it.first == name }.map { it.second }

    /** The promise JavaScript would await: keeps how it was settled. */
    class RecordingPromise : Promise {
        @Volatile var isSettled = false
        var value: Any? = null
        var errorCode: String? = null
        var errorMessage: String? = null

        override fun resolve(value: Any?) {
            this.value = value
            isSettled = true
        }

        override fun reject(code: String, message: String?) {
            errorCode = code
            errorMessage = message
            isSettled = true
        }

        override fun toString() = if (errorCode != null) "rejected $errorCode: $errorMessage" else "resolved $value"
    }
}
