/*
 * Captures the logcat buffer as text by running logcat -d, which prints what is already buffered
 * and exits, either limited to crash tags or in full.
 */
package io.beltaro.nil.dump

import java.io.InputStreamReader

/**
 * Dumps the current logcat's buffer, without hitting the disk.
 */
object LogcatDumper {

    fun dumpCrash(): String {
        return try {
            val proc = Runtime.getRuntime()
                .exec(arrayOf("logcat", "-d", "-s", "Go", "AndroidRuntime", "DEBUG"))
            val result = proc.inputStream.use {
                val stream = InputStreamReader(it, Charsets.UTF_8)
                stream.readText()
            }
            // Output is read to the end before waitFor, so the child cannot stall on a full pipe;
            // any exception yields an empty string.
            proc.waitFor()
            result
        } catch (e: Exception) {
            ""
        }
    }

    fun dumpAll(): String {
        return try {
            val proc = Runtime.getRuntime()
                .exec(arrayOf("logcat", "-d"))
            val result = proc.inputStream.use {
                val stream = InputStreamReader(it, Charsets.UTF_8)
                stream.readText()
            }
            proc.waitFor()
            result
        } catch (e: Exception) {
            ""
        }
    }

}
