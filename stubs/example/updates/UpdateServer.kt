/*
 * Stand-in for the update server behind BuildConfig.UPDATE_URL: a small HTTP server on the
 * loopback address, at a free port, that serves the version file at that address's path: [version]
 * and, when [apk] is set, the name of that build's APK (desktop.apk, served beside it). Anything
 * else gets 404.
 * The start and the tests run it and point the updater at [url] through the
 * braindesktop.update_url system property.
 */
package example.updates

import com.elvinor.braindesktop.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL

class UpdateServer(@Volatile var version: String, private val apk: ByteArray? = null) : Closeable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val path = URL(BuildConfig.UPDATE_URL).path
    private val dir = path.substringBeforeLast('/') + "/"
    val url = "http://${server.address.address.hostAddress}:${server.address.port}$path"

    init {
        server.createContext(dir) { ex ->
            val body = when (ex.requestURI.path) {
                path -> ("$version\n" + (if (apk != null) "desktop.apk\n" else "")).toByteArray()
                dir + "desktop.apk" -> apk
                else -> null
            }
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
