/*
 * Stands in for the game SDK's log and error types. The log writes to Android's log under one tag;
 * an error carries its domain (which part raised it), a code and a message.
 */
package games.my.mrgs

import android.util.Log

object MRGSLog {
    private const val TAG = "MRGS"

    @JvmStatic
    fun d(message: String) {
        Log.d(TAG, message)
    }

    @JvmStatic
    fun error(message: String, error: Throwable?) {
        Log.e(TAG, message, error)
    }
}

data class MRGSError(val domain: String, val code: Int, val message: String)
