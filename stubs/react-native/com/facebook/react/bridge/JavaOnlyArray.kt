// Stand-in for React Native's JavaOnlyArray (the host app's React Native supplies the real one).
package com.facebook.react.bridge

class JavaOnlyArray private constructor(private val values: List<Any?>) : ReadableArray {
    override fun size() = values.size

    override fun getString(index: Int) = values[index] as String?

    override fun toString() = values.toString()

    companion object {
        fun of(vararg values: Any?) = JavaOnlyArray(values.toList())
    }
}
