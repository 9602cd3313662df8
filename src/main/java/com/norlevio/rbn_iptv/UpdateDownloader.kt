/*
 * Downloads an update APK over HTTP on a background thread and hands it to the system package
 * installer. download calls onStart on the calling thread and streams the body into a fixed file
 * in the app's external downloads directory, posting throttled progress as it goes. It then runs
 * installApk on the UI thread, which rejects missing, undersized or differently signed archives
 * before launching the installer through a FileProvider URI. Every Listener callback after onStart
 * is posted with runOnUiThread.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object UpdateDownloader {

    private val client = OkHttpClient()

    fun download(
        activity: Activity,
        url: String,
        listener: Listener
    ) {

        listener.onStart()

        // execute() blocks, so the whole transfer runs on this new thread rather than the
        // caller's.
        Thread {

            // Closed in finally, so an early return or a failure mid-download releases them too.
            var response: Response? = null
            var outputStream: FileOutputStream? = null

            try {

                val request = Request.Builder()
                    .url(url)
                    .build()

                response = client.newCall(request).execute()

                if (!response.isSuccessful) {

                    activity.runOnUiThread {
                        listener.onError("Download failed")
                    }

                    return@Thread
                }

                val body = response.body ?: run {

                    activity.runOnUiThread {
                        listener.onError("Empty response")
                    }

                    return@Thread
                }

                // contentLength() is -1 when the server sends no length; the file still downloads,
                // but no progress is reported.
                val totalBytes = body.contentLength()

                val inputStream = body.byteStream()

                // Fixed name, so each download replaces the previous one.
                val file = File(
                    activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "RBN_IPTV_Update.apk"
                )

                if (file.exists()) {
                    file.delete()
                }

                outputStream = FileOutputStream(file)

                val buffer = ByteArray(8192)

                var downloaded = 0L
                var bytesRead: Int
                var lastPercent = 0
                val startTime = System.currentTimeMillis()

                // Copies up to 8192 bytes per read until read returns -1 at the end of the stream.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {

                    outputStream.write(buffer, 0, bytesRead)

                    downloaded += bytesRead

                    Log.d("RBN_UPDATE", "Downloaded $downloaded / $totalBytes")

                    if (totalBytes > 0) {

                        // Integer percent: 5,242,880 of 20,971,520 bytes gives 25. A callback
                        // fires only when the value changes, and because lastPercent starts at 0,
                        // 0% is never reported.
                        val percent = (downloaded * 100 / totalBytes).toInt()

                        if (percent != lastPercent) {

                            lastPercent = percent

                            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0

                            val speedBps = if (elapsed > 0) downloaded / elapsed else 0.0

                            // Average speed since start. Above 1 MiB/s it shows MB with two
                            // decimals, otherwise whole KB. For example, 3,145,728 bytes after 2 s
                            // is 1,572,864 B/s, shown as "1.50 MB/s".
                            val speedText = if (speedBps > 1024 * 1024) {
                                "%.2f MB/s".format(speedBps / (1024 * 1024))
                            } else {
                                "%.0f KB/s".format(speedBps / 1024)
                            }

                            // Remaining bytes over average speed, truncated: 17,825,792 bytes left
                            // at 1,572,864 B/s is 11.3, shown as "11s". With no speed yet it shows
                            // 0s.
                            val remainingSeconds =
                                if (speedBps > 0)
                                    ((totalBytes - downloaded) / speedBps).toInt()
                                else 0

                            val remainingText = "${remainingSeconds}s"

                            // Read now: the worker goes on adding to downloaded.
                            val downloadedNow = downloaded

                            activity.runOnUiThread {

                                val downloadedMB = downloadedNow / 1024f / 1024f
                                val totalMB = totalBytes / 1024f / 1024f

                                val sizeText = "%.1f / %.1f MB".format(downloadedMB, totalMB)

                                listener.onProgress(
                                    percent,
                                    speedText,
                                    remainingText,
                                    sizeText
                                )
                            }
                        }
                    }
                }

                outputStream.flush()
                outputStream.close()
                inputStream.close()

                // On the UI thread, installApk's own runOnUiThread calls run at once. The catch
                // covers a device with nothing to handle the settings or install intent.
                activity.runOnUiThread {

                    try {

                        installApk(activity, file, listener)

                    } catch (e: ActivityNotFoundException) {

                        listener.onError("No package installer found.")
                    }
                }

            } catch (e: Exception) {

                // Network, file and stream failures in the worker end up here; a fallback text is
                // used when the exception has no message.
                Log.e("RBN_UPDATE", "Install Error", e)

                activity.runOnUiThread {
                    listener.onError(e.localizedMessage ?: "Installation failed")
                }
            } finally {

                outputStream?.close()
                response?.close()
            }

        }.start()
    }

    /**
     * Runs on the UI thread after a complete download. It checks, in order, that the file exists,
     * that it is at least 1 MiB and that its signature matches, and the first failure reports
     * onError and stops. onComplete fires once the installer activity starts, not after the
     * package is installed.
     */
    private fun installApk(
        activity: Activity,
        file: File,
        listener: Listener
    ) {

        if (!file.exists()) {

            activity.runOnUiThread {
                listener.onError("Downloaded APK not found.")
            }

            return
        }

        // Files under 1,048,576 bytes are reported as corrupted without being parsed.
        val minApkSize = 1024L * 1024L

        if (file.length() < minApkSize) {

            activity.runOnUiThread {
                listener.onError("Downloaded APK is corrupted.")
            }

            return
        }

        if (!isSignedLikeInstalledApp(activity, file)) {

            file.delete()

            activity.runOnUiThread {
                listener.onError("Downloaded APK could not be verified.")
            }

            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val pm: PackageManager = activity.packageManager

            // From Android O the app needs the per-app install permission. Without it, the
            // settings screen for this package opens, and the update must be started again after
            // the permission is granted.
            if (!pm.canRequestPackageInstalls()) {

                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )

                activity.startActivity(intent)

                activity.runOnUiThread {
                    listener.onError("Please allow 'Install Unknown Apps' and try again.")
                }

                return
            }
        }

        // getUriForFile throws IllegalArgumentException if no provider has this authority or the
        // file lies outside its configured paths.
        val apkUri: Uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.provider",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {

            setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            )

            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        activity.startActivity(intent)

        activity.runOnUiThread {
            listener.onComplete()
        }
    }

    /**
     * True only when the archive carries this app's package name and its signers match the
     * installed app's. Any missing info or exception gives false.
     */
    private fun isSignedLikeInstalledApp(activity: Activity, file: File): Boolean {

        val pm: PackageManager = activity.packageManager

        return try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                val archive = pm.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ) ?: return false

                if (archive.packageName != activity.packageName) return false

                val archiveSigning = archive.signingInfo ?: return false

                val installedSigning = pm.getPackageInfo(
                    activity.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                ).signingInfo ?: return false

                // With several signers, the full signer sets must be equal. With one signer, a
                // shared entry in the certificate histories is enough, so an archive signed with a
                // rotated key passes: installed history {A} and archive history {A, B} gives true.
                if (archiveSigning.hasMultipleSigners() || installedSigning.hasMultipleSigners()) {
                    val archiveSigners = archiveSigning.apkContentsSigners.toSet()
                    archiveSigners.isNotEmpty() &&
                        archiveSigners == installedSigning.apkContentsSigners.toSet()
                } else {
                    val installedHistory = installedSigning.signingCertificateHistory.toSet()
                    archiveSigning.signingCertificateHistory.any { it in installedHistory }
                }

            } else {

                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(
                    file.absolutePath,
                    PackageManager.GET_SIGNATURES
                ) ?: return false

                if (archive.packageName != activity.packageName) return false

                // Before P, only current signatures are compared, as exact non-empty set equality
                // over their encoded bytes.
                @Suppress("DEPRECATION")
                val archiveSigners = archive.signatures?.toSet() ?: return false

                @Suppress("DEPRECATION")
                val installedSigners = pm.getPackageInfo(
                    activity.packageName,
                    PackageManager.GET_SIGNATURES
                ).signatures?.toSet() ?: return false

                archiveSigners.isNotEmpty() && archiveSigners == installedSigners
            }

        } catch (e: Exception) {

            Log.e("RBN_UPDATE", "Signature check error", e)
            false
        }
    }

    /**
     * onStart runs on the caller's thread and the other callbacks on the UI thread. onProgress
     * receives preformatted speed, remaining-time and size strings.
     */
    interface Listener {

        fun onStart()

        fun onProgress(
            percent: Int,
            speed: String,
            remaining: String,
            size: String
        )

        fun onComplete()

        fun onError(message: String)
    }
}
