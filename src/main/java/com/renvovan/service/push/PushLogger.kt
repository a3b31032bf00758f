/*
 * The push log: every step of the client id's way to the push server is written to logcat under
 * one tag.
 */
package com.renvovan.service.push

import android.util.Log

class PushLogger private constructor() {

    fun log(message: String) {
        Log.d(TAG, message)
    }

    companion object {
        private const val TAG = "WBYPush"

        val instance = PushLogger()
    }
}
