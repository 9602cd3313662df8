// Replaces the Xtream-style IPTV panel on port 8880: player_api.php, the live/movie/series stream
// paths and the channel logos / posters under /images/. Serves from stubs/data/panel.json.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import javax.imageio.ImageIO

data class StubAccount(val username: String, val password: String, val status: String, val exp_date: String)

object PanelStub {

    private val gson = Gson()
    private val dataText by lazy { File("stubs/data/panel.json").readText() }
    private val data: JsonObject by lazy { JsonParser.parseString(dataText).asJsonObject }

    val accounts: List<StubAccount> by lazy {
        data.getAsJsonArray("accounts").map { gson.fromJson(it, StubAccount::class.java) }
    }

    private const val REFUSED = """{"user_info":{"auth":0}}"""

    private val lists = mapOf(
        "get_live_categories" to "live_categories", "get_live_streams" to "live_streams",
        "get_vod_categories" to "vod_categories", "get_vod_streams" to "vod_streams",
        "get_series_categories" to "series_categories", "get_series" to "series"
    )

    fun register(server: HttpServer) {
        server.createContext("/player_api.php") { ex ->
            send(ex, 200, "application/json", api(query(ex)).toByteArray())
        }
        for (kind in listOf("live", "movie", "series")) server.createContext("/$kind/") { ex -> stream(ex, kind) }
        server.createContext("/images/") { ex -> image(ex) }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    // Lists and streams only for an existing, active account.
    private fun active(user: String?, pass: String?) =
        accounts.find { it.username == user && it.password == pass }?.takeIf { it.status == "Active" }

    private fun api(q: Map<String, String>): String {
        val acc = accounts.find { it.username == q["username"] && it.password == q["password"] } ?: return REFUSED
        val action = q["action"] ?: return gson.toJson(
            mapOf(
                "user_info" to mapOf(
                    "auth" to 1, "username" to acc.username, "password" to acc.password,
                    "status" to acc.status, "exp_date" to acc.exp_date
                ),
                "server_info" to mapOf(
                    "url" to "iptv-server.example", "port" to "8880", "server_protocol" to "http",
                    "timestamp_now" to System.currentTimeMillis() / 1000
                )
            )
        )
        if (acc.status != "Active") return REFUSED
        lists[action]?.let { key ->
            val out = JsonArray()
            data.getAsJsonArray(key).map { it.asJsonObject }
                .filter { o -> listOf("category_id", "stream_id").all { f -> q[f] == null || o[f] == null || o[f].asString == q[f] } }
                .forEach { out.add(it) }
            return gson.toJson(out)
        }
        return when (action) {
            "get_short_epg" -> gson.toJson(mapOf("epg_listings" to epg(q["stream_id"] ?: "", q["limit"]?.toIntOrNull() ?: 4)))
            "get_series_info" -> seriesInfo(q["series_id"] ?: "")
            else -> "[]"
        }
    }

    // Programmes follow each other in fixed slots; entry 0 is the one running now.
    private fun epg(streamId: String, limit: Int): List<Map<String, Any>> {
        val channel = data.getAsJsonArray("live_streams").map { it.asJsonObject }
            .find { it["stream_id"].asString == streamId } ?: return emptyList()
        val titles = data.getAsJsonObject("epg").getAsJsonArray(streamId)?.map { it.asString } ?: return emptyList()
        val slot = data["epg_minutes"].asLong * 60_000
        val first = System.currentTimeMillis() / slot
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        return (0 until limit).map { i ->
            val start = (first + i) * slot
            val title = titles[((first + i) % titles.size).toInt()]
            mapOf(
                "id" to "${streamId}${first + i}", "epg_id" to streamId, "title" to b64(title), "lang" to "en",
                "start" to fmt.format(Date(start)), "end" to fmt.format(Date(start + slot)),
                "description" to b64("$title on ${channel["name"].asString}"),
                "channel_id" to channel["epg_channel_id"].asString,
                "start_timestamp" to (start / 1000).toString(), "stop_timestamp" to ((start + slot) / 1000).toString()
            )
        }
    }

    private fun seriesInfo(seriesId: String): String {
        val series = data.getAsJsonArray("series").map { it.asJsonObject }.find { it["series_id"].asString == seriesId }
        val episodes = data.getAsJsonObject("episodes").getAsJsonObject(seriesId)
        if (series == null || episodes == null) return """{"seasons":[],"info":null,"episodes":{}}"""
        val seasons = episodes.keySet().map { s ->
            mapOf("season_number" to s.toInt(), "name" to "Season $s", "episode_count" to episodes.getAsJsonArray(s).size(), "cover" to series["cover"].asString)
        }
        val info = listOf("name", "cover", "plot", "category_id").associateWith { series[it].asString }
        return gson.toJson(mapOf("seasons" to seasons, "info" to info, "episodes" to episodes))
    }

    // /{kind}/{user}/{pass}/{id}.{ext}
    private fun stream(ex: HttpExchange, kind: String) {
        val parts = ex.requestURI.path.removePrefix("/$kind/").split("/")
        val id = parts.getOrNull(2)?.substringBeforeLast('.')
        val ext = parts.getOrNull(2)?.substringAfterLast('.', "") ?: ""
        val ids = when (kind) {
            "live" -> data.getAsJsonArray("live_streams").map { it.asJsonObject["stream_id"].asString }
            "movie" -> data.getAsJsonArray("vod_streams").map { it.asJsonObject["stream_id"].asString }
            else -> data.getAsJsonObject("episodes").entrySet().flatMap { s ->
                s.value.asJsonObject.entrySet().flatMap { e -> e.value.asJsonArray.map { it.asJsonObject["id"].asString } }
            }
        }
        if (parts.size != 3 || id !in ids || active(parts[0], parts[1]) == null)
            return send(ex, 404, "text/plain", "Not Found".toByteArray())
        // Unlike a real panel, which sends the title's actual media, this stub answers any valid
        // path with a few fixed bytes chosen only by the extension: a one-segment HLS playlist,
        // eight null TS packets or a lone ftyp box, with .mkv changing only the content type.
        when (ext) {
            "m3u8" -> send(
                ex, 200, "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n$id.ts\n#EXT-X-ENDLIST\n".toByteArray()
            )
            // MPEG-TS null packets: sync byte 0x47, PID 0x1FFF
            "ts" -> send(ex, 200, "video/mp2t", ByteArray(188 * 8) { i ->
                when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 2 -> 0xFF; 3 -> 0x10; else -> 0xFF }.toByte()
            })
            // an ISO-BMFF "ftyp" box
            else -> send(ex, 200, if (ext == "mkv") "video/x-matroska" else "video/mp4",
                byteArrayOf(0, 0, 0, 20) + "ftypisom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isom".toByteArray())
        }
    }

    // Solid-colour PNGs for every /images/ name the data refers to.
    private fun image(ex: HttpExchange) {
        val name = ex.requestURI.path.removePrefix("/images/")
        if (!dataText.contains("/images/$name\"") || !name.endsWith(".png"))
            return send(ex, 404, "text/plain", "Not Found".toByteArray())
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(name.hashCode() and 0xFFFFFF)
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "png", out)
        send(ex, 200, "image/png", out.toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
