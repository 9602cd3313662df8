/*
 * Main menu after login. It reads the saved credentials and fills the header from the server's
 * account info. It opens the live, movie or series screens in a TV or mobile variant, chosen once
 * by isTV(). On start it also asks the activation panel for a newer build and, if one exists,
 * shows an update dialog followed by a progress dialog fed by UpdateDownloader. The account dialog
 * reads the session that loadAccount stores, and logout wipes preferences and caches before
 * returning to activation.
 */
package com.norlevio.rbn_iptv

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : AppCompatActivity() {

    private lateinit var txtUser: TextView
    private lateinit var txtExpiry: TextView

    private lateinit var user: String
    private lateinit var pass: String

    /**
     * Stays null until loadAccount gets a status. Until then the account dialog falls back to the
     * stored user name and a blank expiry.
     */
    private var session: UserSession? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tv = isTV()
        setContentView(if (tv) R.layout.activity_dashboard else R.layout.activity_dashboard_mobile)

        txtUser = findViewById(R.id.txtUser)
        txtExpiry = findViewById(R.id.txtExpiry)

        val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
        // Empty strings when nothing is saved, so requests still go out, but with blank
        // credentials.
        user = prefs.getString("user", "") ?: ""
        pass = prefs.getString("pass", "") ?: ""
        txtUser.text = user

        findViewById<View>(R.id.btnLive).setOnClickListener {
            open(if (tv) LiveTvActivity::class.java else LiveTvActivityMobile::class.java)
        }
        findViewById<View>(R.id.btnMovies).setOnClickListener {
            open(if (tv) MoviesActivity::class.java else MoviesActivityMobile::class.java)
        }
        findViewById<View>(R.id.btnSeries).setOnClickListener {
            open(if (tv) SeriesActivity::class.java else SeriesActivityMobile::class.java)
        }
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            startActivity(Intent(this, GlobalSearchActivity::class.java))
        }
        findViewById<View>(R.id.btnAccount).setOnClickListener { showAccountDialog() }

        loadAccount()
        checkUpdate()
    }

    private fun open(screen: Class<*>) {
        // MoviesActivity reads these extras before falling back to preferences.
        startActivity(Intent(this, screen).putExtra("user", user).putExtra("pass", pass))
    }

    private fun loadAccount() {
        RetrofitClient.instance.getUserInfo(user, pass).enqueue(object : Callback<UserResponse> {
            override fun onResponse(call: Call<UserResponse>, response: Response<UserResponse>) {
                // A refused account ({"auth":0}) carries no status: it fills nothing, as on a failure.
                val info = response.body()?.user_info?.takeIf { it.status != null } ?: return
                // exp_date is unix seconds; a missing one means no expiry
                val expiry = info.exp_date?.toLongOrNull()?.let {
                    // Seconds times 1000 give the milliseconds Date expects. A non-numeric
                    // exp_date also ends as Unlimited.
                    SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(it * 1000))
                } ?: "Unlimited"
                // Falls back to the saved user name when the server returns none.
                val name = info.username ?: user
                session = UserSession(name, expiry, info.status ?: "")
                txtUser.text = name
                txtExpiry.text = "Expiry: $expiry"
            }

            // Network failures are ignored. The header keeps the saved user name, and the expiry
            // view stays as laid out.
            override fun onFailure(call: Call<UserResponse>, t: Throwable) {}
        })
    }

    /**
     * Shared setup for every dialog here: no title bar and a transparent window, so the layout
     * draws its own background.
     */
    private fun newDialog(layout: Int): Dialog {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layout)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return dialog
    }

    private fun showAccountDialog() {
        val dialog = newDialog(R.layout.dialog_account)
        dialog.findViewById<TextView>(R.id.txtAccUser).text = "User: ${session?.username ?: user}"
        dialog.findViewById<TextView>(R.id.txtAccExpiry).text = "Expiry: ${session?.expiryDate ?: ""}"
        dialog.findViewById<TextView>(R.id.txtAccApp).text =
            "Version: ${packageManager.getPackageInfo(packageName, 0).versionName}"
        dialog.findViewById<View>(R.id.btnCloseDialog).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnLogout).setOnClickListener {
            dialog.dismiss()
            logout()
        }
        dialog.show()
    }

    private fun logout() {
        // Clearing every key also drops activation_code, so ActivationActivity will generate and
        // show a new code.
        getSharedPreferences("RBN_IPTV", MODE_PRIVATE).edit().clear().apply()
        LiveCache.clear()
        MovieCache.clear()
        SeriesCache.clear()
        ChannelRepository.channels.clear()
        GlobalSearchRepository.clear()
        // finish removes the dashboard, so Back cannot return to it after logout.
        startActivity(Intent(this, ActivationActivity::class.java))
        finish()
    }

    private fun checkUpdate() {
        ActivationApiClient.getInstance().checkUpdate().enqueue(object : Callback<UpdateResponse> {
            override fun onResponse(call: Call<UpdateResponse>, response: Response<UpdateResponse>) {
                val update = response.body() ?: return
                // Only a strictly greater server version_code opens the dialog. For example,
                // server 12 against installed 12 shows nothing.
                val current = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
                if (update.version_code > current) showUpdateDialog(update)
            }

            // Failures and empty bodies skip the update prompt without telling the user.
            override fun onFailure(call: Call<UpdateResponse>, t: Throwable) {}
        })
    }

    private fun showUpdateDialog(update: UpdateResponse) {
        val dialog = newDialog(R.layout.dialog_update)
        // A forced update can't be dismissed by Back or outside taps, and it has no Later button.
        dialog.setCancelable(!update.force_update)
        dialog.findViewById<TextView>(R.id.txtTitle).text = "Update ${update.version_name}"
        dialog.findViewById<TextView>(R.id.txtMessage).text = update.message
        val btnLater = dialog.findViewById<View>(R.id.btnLater)
        btnLater.visibility = if (update.force_update) View.GONE else View.VISIBLE
        btnLater.setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnUpdate).setOnClickListener {
            // A forced update keeps its dialog, so a failed download can be retried
            if (!update.force_update) dialog.dismiss()
            startDownload(update.apk_url)
        }
        dialog.show()
    }

    private fun startDownload(url: String) {
        val dialog = newDialog(R.layout.dialog_download_progress)
        // The progress dialog can't be cancelled. It appears only when the downloader reports
        // onStart and closes on completion or error.
        dialog.setCancelable(false)
        val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)
        val txtPercent = dialog.findViewById<TextView>(R.id.txtPercent)
        val txtSpeed = dialog.findViewById<TextView>(R.id.txtSpeed)
        val txtRemaining = dialog.findViewById<TextView>(R.id.txtRemaining)
        val txtSize = dialog.findViewById<TextView>(R.id.txtSize)

        UpdateDownloader.download(this, url, object : UpdateDownloader.Listener {
            override fun onStart() {
                dialog.show()
            }

            override fun onProgress(percent: Int, speed: String, remaining: String, size: String) {
                progressBar.progress = percent
                txtPercent.text = "$percent%"
                txtSpeed.text = speed
                txtRemaining.text = remaining
                txtSize.text = size
            }

            override fun onComplete() {
                dialog.dismiss()
            }

            override fun onError(message: String) {
                dialog.dismiss()
                Toast.makeText(this@DashboardActivity, message, Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume. HeartbeatManager ignores repeat starts, and the screen label is
        // updated so the next report names the dashboard.
        HeartbeatManager.start(this)
        HeartbeatManager.updateScreen("Dashboard")
    }
}
