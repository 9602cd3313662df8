/*
 * Shows this device's activation code and polls the activation panel until that code is bound to
 * an active account, then saves the returned login and opens the dashboard. The code is read from
 * shared preferences or generated once. The tick runnable counts down on the main handler and
 * calls checkActivation at zero. Every answer or failure other than success calls scheduleNext to
 * restart the countdown. Because tick does not repost itself at zero, only one check is in flight
 * at a time.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.security.SecureRandom
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivationActivity : AppCompatActivity() {

    companion object {
        /**
         * Seconds between one answer and the next check. scheduleNext sets 5, tick displays 5, 4,
         * 3, 2, 1 a second apart, and it checks on the sixth run, about five seconds later.
         */
        const val CHECK_INTERVAL_SEC = 5
        private const val CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
    }

    private lateinit var txtCode: TextView
    private lateinit var txtStatus: TextView
    private lateinit var txtTimer: TextView
    private lateinit var code: String

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Starts at 0, so the first tick posted by onCreate checks at once instead of counting down.
     */
    private var secondsLeft = 0

    // Counts down once a second; at zero it asks the panel, whose answer starts the next count.
    private val tick = object : Runnable {
        override fun run() {
            if (secondsLeft <= 0) {
                txtTimer.text = "Checking…"
                checkActivation()
                return
            }
            txtTimer.text = "Next check in ${secondsLeft}s"
            secondsLeft--
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        txtCode = findViewById(R.id.txtCode)
        txtStatus = findViewById(R.id.txtStatus)
        txtTimer = findViewById(R.id.txtTimer)

        // Made once and kept, so the device shows the same code on every start.
        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        code = prefs.getString("activation_code", null) ?: run {
            val random = SecureRandom()
            // Eight independent picks from the 36 letters and digits, so a character can repeat.
            val newCode = (1..8).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
            prefs.edit().putString("activation_code", newCode).apply()
            newCode
        }
        txtCode.text = code

        handler.post(tick)
    }

    private fun checkActivation() {
        ActivationApiClient.getInstance()
            .checkActivation(code)
            .enqueue(object : Callback<UserResponse> {

                override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                    val info = response.body()?.user_info
                    // Success needs a body with both credentials and a status equal to Active,
                    // ignoring case. Anything else falls through to the status message below.
                    if (info?.username != null && info.password != null && info.status.equals("Active", true)) {
                        getSharedPreferences("RBN_IPTV", MODE_PRIVATE).edit()
                            .putString("user", info.username)
                            .putString("pass", info.password)
                            .putString("activation_code", code)
                            .putBoolean("is_logged_in", true)
                            .apply()
                        startActivity(Intent(this@ActivationActivity, DashboardActivity::class.java))
                        finish()
                        return
                    }
                    // A registered account that is not active, or the panel's message for a code it
                    // doesn't know yet.
                    txtStatus.text = if (info != null) "Account ${info.status}" else
                        runCatching { Gson().fromJson(response.errorBody()!!.string(), MessageResponse::class.java).message }
                            .getOrNull() ?: "Waiting for activation (HTTP ${response.code()})"
                    scheduleNext()
                }

                override fun onFailure(call: Call<UserResponse>, t: Throwable) {
                    txtStatus.text = "Panel not reachable: ${t.localizedMessage}"
                    scheduleNext()
                }
            })
    }

    private fun scheduleNext() {
        // A callback can still arrive after onDestroy has cleared the handler. This check keeps it
        // from restarting the countdown on a finished screen.
        if (isDestroyed) return
        secondsLeft = CHECK_INTERVAL_SEC
        handler.post(tick)
    }

    override fun onDestroy() {
        // Drops any pending tick, so no countdown step or check starts after the screen is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
