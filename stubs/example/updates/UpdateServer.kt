/*
 * Stand-in for the update server behind BuildConfig.UPDATE_URL: a small HTTP server on 127.0.0.1,
 * at a free port, that serves the version file at that address's path, holding [version] (404 for
 * anything else). The start and the tests run it and point the updater at [url] through the
 * braindesktop.update_url system property.
 */
package example.updates

import com.elvinor.braindesktop.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

class UpdateServer(@Volatile var version: String) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val path = URL(BuildConfig.UPDATE_URL).path
    val url = "http://127.0.0.1:${server.address.port}$path"

    init {
        server.createContext(path) { ex ->
            val body = if (ex.requestURI.path == path) "$version\n".toByteArray() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
