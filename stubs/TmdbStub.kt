// Replaces TMDB's v3 API (https://api.themoviedb.org/): 3/search/movie and 3/movie/{id}, from stubs/data/tmdb.json.
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object TmdbStub {

    private val movies: List<JsonObject> by lazy {
        JsonParser.parseString(File("stubs/data/tmdb.json").readText()).asJsonArray.map { it.asJsonObject }
    }

    /** Server side of the self-signed certificate for api.themoviedb.org (the same file is the clients' trust store). */
    fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/tmdb-keystore.p12").inputStream().use { keyStore.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    fun register(server: HttpServer) {
        server.createContext("/3/search/movie") { ex ->
            val params = params(ex) ?: return@createContext
            val query = params["query"].orEmpty().trim().lowercase()
            val results = JsonArray()
            if (query.isNotEmpty()) movies.filter { it["title"].asString.lowercase().contains(query) }.forEach { m ->
                val hit = m.deepCopy()
                hit.remove("runtime")
                hit.remove("genres")
                hit.add("genre_ids", JsonArray().apply { m["genres"].asJsonArray.forEach { add(it.asJsonObject["id"]) } })
                results.add(hit)
            }
            // All matches go into one page with total_pages 1, whereas TMDB splits search results
            // into pages of 20 and reads the page parameter.
            send(ex, 200, JsonObject().apply {
                addProperty("page", 1)
                add("results", results)
                addProperty("total_pages", 1)
                addProperty("total_results", results.size())
            })
        }
        server.createContext("/3/movie/") { ex ->
            params(ex) ?: return@createContext
            val id = ex.requestURI.path.removePrefix("/3/movie/").toIntOrNull()
            val movie = movies.firstOrNull { it["id"].asInt == id }
            if (movie == null) send(ex, 404, error(34, "The resource you requested could not be found."))
            else send(ex, 200, movie)
        }
    }

    // Query parameters, or null after answering 401 when api_key is missing, as TMDB does.
    private fun params(ex: HttpExchange): Map<String, String>? {
        val params = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        // Any non-empty api_key passes here, while TMDB answers this 401 to keys it did not issue;
        // a request that sends its key only as an Authorization bearer token, which TMDB accepts,
        // is refused.
        if (params["api_key"].isNullOrEmpty()) {
            send(ex, 401, error(7, "Invalid API key: You must be granted a valid key."))
            return null
        }
        return params
    }

    private fun error(code: Int, message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("status_code", code)
        addProperty("status_message", message)
    }

    private fun send(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
