/*
 * Small helpers: an explicit intent for a class, byte counts as traffic text, and info logs under
 * the tag Nil.
 */
package io.beltaro.nil.common.utils

import android.content.Context
import android.content.Intent
import io.beltaro.nil.toTrafficString

inline fun <reified T> Context.getIntent(): Intent = Intent(this, T::class.java)

fun Long.asBytesString() = toTrafficString()

object Log {
    const val TAG = "Nil"

    fun i(msg: String) = android.util.Log.i(TAG, msg)
}
