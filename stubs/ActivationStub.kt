// A plain stand-in for the maker's device sign-in/activation panel: binds activation codes to PanelStub's
// accounts (the operator's register call), answers the app's activation check, records heartbeats and
// watched channels per code, and answers the update check from stubs/data/update.json with an APK to download.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.util.Collections
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object ActivationStub {

    data class UpdateInfo(
        val version_code: Int,
        val version_name: String,
        val apk_url: String,
        val force_update: Boolean,
        val message: String
    )

    private val gson = Gson()

    /** The published update; null answers the check with 404. Tests may replace it. */
    var update: UpdateInfo? = gson.fromJson(File("stubs/data/update.json").readText(), UpdateInfo::class.java)

    /** code -> username, set by the register call. */
    val registrations = ConcurrentHashMap<String, String>()

    /** code -> screens reported, one entry per heartbeat. */
    val heartbeats = ConcurrentHashMap<String, MutableList<String>>()

    /** code -> channels reported, in order. */
    val channels = ConcurrentHashMap<String, MutableList<String>>()

    /** Not an installable APK: a zip of 1.5 MB of fixed pseudo-random bytes, past UpdateDownloader's size check. */
    val apk: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(ByteArray(1536 * 1024).also { Random(7).nextBytes(it) })
            zip.closeEntry()
        }
        out.toByteArray()
    }

    fun register(server: HttpServer) {
        server.createContext("/activation/") { ex ->
            val p = params(ex)
            val code = p["code"].orEmpty()
            when (ex.requestURI.path) {
                "/activation/register.php" -> {
                    val account = PanelStub.accounts.firstOrNull { it.username == p["username"] }
                    if (code.isEmpty() || account == null) send(ex, 404, message("error", "Unknown code or account"))
                    else {
                        registrations[code] = account.username
                        send(ex, 200, message("ok", "Code $code registered to ${account.username}"))
                    }
                }
                "/activation/check.php" -> {
                    val account = PanelStub.accounts.firstOrNull { it.username == registrations[code] }
                    if (account == null) send(ex, 404, message("waiting", "Code $code is not registered yet"))
                    else send(ex, 200, gson.toJson(mapOf("user_info" to account)))
                }
                "/activation/heartbeat.php" -> {
                    record(heartbeats, code, p["screen"].orEmpty())
                    send(ex, 200, message("ok", "Heartbeat recorded"))
                }
                "/activation/update_channel.php" -> {
                    record(channels, code, p["channel"].orEmpty())
                    send(ex, 200, message("ok", "Channel recorded"))
                }
                "/activation/update.php" -> {
                    val u = update
                    if (u == null) send(ex, 404, message("error", "No update published"))
                    else send(ex, 200, gson.toJson(u))
                }
                else ->
                    if (ex.requestURI.path.startsWith("/activation/app/")) {
                        ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                        ex.sendResponseHeaders(200, apk.size.toLong())
                        ex.responseBody.use { it.write(apk) }
                    } else send(ex, 404, message("error", "Not found"))
            }
        }
    }

    private fun record(map: ConcurrentHashMap<String, MutableList<String>>, code: String, value: String) {
        map.computeIfAbsent(code) { Collections.synchronizedList(mutableListOf()) }.add(value)
    }

    // Query and form-body parameters together.
    private fun params(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery.orEmpty() + "&" + ex.requestBody.readBytes().toString(Charsets.UTF_8))
            .split("&").filter { "=" in it }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }

    private fun message(status: String, text: String) =
        gson.toJson(mapOf("status" to status, "message" to text))

    private fun send(ex: HttpExchange, status: Int, json: String) {
        val bytes = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
