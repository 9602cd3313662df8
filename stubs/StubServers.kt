// Starts the replacement servers of stubs/ inside the test or start JVM: the IPTV panel and the activation
// panel stand-in on http://127.0.0.1:8880, the TMDB replacement on https://127.0.0.1:443 (stubs/hosts maps
// the hosts the app names to 127.0.0.1).
package stubs

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress

object StubServers {
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 8880), 0)
        PanelStub.register(http)
        ActivationStub.register(http)
        http.start()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(TmdbStub.sslContext())
        TmdbStub.register(https)
        https.start()
        started = true
    }
}
