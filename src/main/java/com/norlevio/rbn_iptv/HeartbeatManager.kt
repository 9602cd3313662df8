/*
 * Keeps one self-rescheduling report on the main looper that sends the saved activation code and
 * the last screen name to the panel every 60 seconds. Activities call start and updateScreen on
 * resume. The beat reads the code fresh on each run and ignores the panel's reply.
 */
package com.norlevio.rbn_iptv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * One periodic report of this device's activation code and current screen. The main queue itself
 * tells whether the report is pending, so start() again never adds a second one.
 */
object HeartbeatManager {

    const val INTERVAL_MS = 60_000L

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var appContext: Context
    private var screen = "Home"

    private val beat = object : Runnable {
        override fun run() {
            val code = appContext.getSharedPreferences("RBN_IPTV", Context.MODE_PRIVATE)
                .getString("activation_code", "") ?: ""
            // Without a saved code nothing is sent, but the beat still reschedules, so reporting
            // resumes once a code exists.
            if (code.isNotEmpty()) {
                ActivationApiClient.getInstance().heartbeat(code, screen)
                    .enqueue(object : Callback<MessageResponse> {
                        override fun onResponse(call: Call<MessageResponse>, response: Response<MessageResponse>) {}
                        override fun onFailure(call: Call<MessageResponse>, t: Throwable) {}
                    })
            }
            // Uptime-based, so the interval does not advance while the device is in deep sleep.
            handler.postAtTime(this, this@HeartbeatManager, SystemClock.uptimeMillis() + INTERVAL_MS)
        }
    }

    fun start(context: Context) {
        appContext = context.applicationContext
        if (handler.hasMessages(0, this)) return
        handler.postAtTime(beat, this, SystemClock.uptimeMillis())
    }

    fun updateScreen(name: String) {
        screen = name
    }
}
