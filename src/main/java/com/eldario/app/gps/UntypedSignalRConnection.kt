package com.eldario.app.gps

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.Subscription
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

/**
 * A wrapper around a SignalR hub connection that doesn't apply any type to received/sent
 * data and instead passes it on as raw JSON strings.
 *
 * Note: errors on close are relayed via `onError` unless a disconnect was requested.
 *
 * Note: the connection is started as a part of the constructor.
 */
class UntypedSignalRConnection(private val url: String, var accessToken: String, onError: (Exception) -> Unit) {
    private val currentConnection: HubConnection
    /**
     * Set before stop() so the resulting onClosed callback sees it and does not report the
     * requested close as an error.
     */
    private var isDisconnectedRequested = false
    private val jsonHandler = Gson()

    fun getConnectionId(): String? {
        return this.currentConnection.connectionId
    }

    fun connect(): Completable {
        return this.currentConnection.start()
    }

    fun disconnect(): Completable {
        this.isDisconnectedRequested = true
        return this.currentConnection.stop()
    }

    /**
     * Each hub argument is re-serialized to a JSON string, so callbacks get text, such as
     * "{\"a\":1}", never typed objects.
     */
    fun on(target: String, callback: (String) -> Unit): Subscription {
        return this.currentConnection.on(
            target,
            { arg -> callback(jsonHandler.toJson(arg)) },
            JsonElement::class.java
        )
    }

    fun invoke(
        method: String,
        arguments: String
    ): Completable {
        // arguments must be a JSON array string; "[1,\"x\"]" becomes two arguments, 1 and "x",
        // each passed on as a JsonElement.
        val asArray = jsonHandler.fromJson(arguments, JsonArray::class.java)
        val args = Array<Any>(asArray.size()) { asArray.get(it) }
        return this.currentConnection.invoke(method, *args)
    }

    init {
        val connection = buildConnection()
        // The close handler is attached before start so a failure during the first connect is also
        // reported.
        connection.onClosed { error ->
            if (!this.isDisconnectedRequested) {
                onError(error)
            }
        }
        this.currentConnection = connection
        // The start Completable is not subscribed to or returned here, so connect() is the way for
        // a caller to observe startup.
        this.currentConnection.start()
    }

    private fun buildConnection(): HubConnection {
        return HubConnectionBuilder.create(this.url)
            .withAccessTokenProvider(Single.fromSupplier { this@UntypedSignalRConnection.accessToken })
            .build()
    }
}
