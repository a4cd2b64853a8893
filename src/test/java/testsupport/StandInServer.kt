package testsupport

import cn.quametia.u3dbedwars.framework.entity.AppInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/**
 * Test support: runs the stand-in server (stubs/server/server.py) once per JVM on a free local
 * port. The URL is kept in a system property, so every Robolectric sandbox shares the one server,
 * and is set as server.url, where the app's Application reads it.
 */
object StandInServer {
    private const val KEY = "standin.server.url"

    @Synchronized
    fun start(): String {
        System.getProperty(KEY)?.let { return it }
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server/server.py", "--port", "$port")
            .redirectErrorStream(true)
            .redirectOutput(File("target/standin-server.log"))
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://127.0.0.1:$port"
        repeat(100) {
            try {
                URL("$url/server-time").openStream().close()
                System.setProperty(KEY, url)
                System.setProperty("server.url", url)
                return url
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
        error("stand-in server did not start, see target/standin-server.log")
    }

    /** Points the app's server URLs at a freshly reset stand-in. */
    fun pointAppAtFreshServer() {
        AppInfo.baseUrl = start()
        AppInfo.backupBaseUrl = AppInfo.baseUrl
        reset()
    }

    /** Restores the seeded accounts and clears the server's state. */
    fun reset() {
        val connection = URL("${start()}/__reset").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.responseCode
        connection.disconnect()
    }
}
