// Stand-in for the host SDK (io.fenteno.ext): the logger, through android.util.Log.
package io.fenteno.ext

import android.util.Log

object PLYLogger {
    private const val TAG = "PLYLogger"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String, throwable: Throwable? = null) {
        Log.w(TAG, message, throwable)
    }

    fun e(message: String, throwable: Throwable? = null) {
        Log.e(TAG, message, throwable)
    }

    fun internalLog(message: String) {
        Log.v(TAG, message)
    }
}
