// Stand-in for React Native's JavaOnlyMap (the host app's React Native supplies the real one): a
// plain map, as the host builds options and reads results.
package com.facebook.react.bridge

class JavaOnlyMap : WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    override fun hasKey(name: String) = values.containsKey(name)

    override fun getString(name: String) = values[name] as String?

    override fun getBoolean(name: String) = values[name] as Boolean

    override fun getInt(name: String) = (values[name] as Number).toInt()

    override fun getDouble(name: String) = (values[name] as Number).toDouble()

    override fun getArray(name: String) = values[name] as ReadableArray?

    override fun getMap(name: String) = values[name] as ReadableMap?

    override fun putString(key: String, value: String?) = values.set(key, value)

    override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

    override fun putInt(key: String, value: Int) = values.set(key, value)

    override fun putDouble(key: String, value: Double) = values.set(key, value)

    override fun putMap(key: String, value: ReadableMap?) = values.set(key, value)

    override fun toString() = values.toString()

    companion object {
        /** Takes keys and values in turn, as `of("trackingMode", "horse", "isColoredPreview", true)`. */
        fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
            for (i in keysAndValues.indices step 2) values[keysAndValues[i] as String] = keysAndValues[i + 1]
        }
    }
}
