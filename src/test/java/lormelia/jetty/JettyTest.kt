/*
 * Each test starts a fresh Jetty server built from two Lormelia routes, sends one request with
 * java.net.http asking for gzip, and stops the server once the response is read. It then checks
 * the thread pool, HTTP/2, headers, compression and error handling.
 */
package lormelia.jetty

import java.net.URI
import java.net.http.*
import java.net.http.HttpClient.Version.*
import kotlin.test.*
import lormelia.*
import org.eclipse.jetty.util.thread.QueuedThreadPool

class JettyTest {
    /**
     * The configure block runs after port = 0, so a test's settings are applied last.
     */
    private fun get(path: String, version: HttpClient.Version = HTTP_1_1, configure: JettyBuilder.() -> Unit = {}) = jetty(arrayOf(
        Routing("GET", "/a") { _, res -> res.writer.print(Thread.currentThread().name + "x".repeat(99)) },
        Routing("GET", "/fail") { _, _ -> error("boom") }
    )) { port = 0; configure() }.run {
        start()
        val request = HttpRequest.newBuilder(URI("http://localhost:${uri.port}$path")).header("Accept-Encoding", "gzip").build()
        // ofString reads the whole body before send returns, so stopping afterwards loses nothing.
        HttpClient.newBuilder().version(version).build().send(request, HttpResponse.BodyHandlers.ofString()).also { stop() }
    }

    @Test fun routesOnOwnThreadPool() {
        val response = get("/a") { gzipEnabled = false; threadPool = QueuedThreadPool().apply { name = "own" } }
        // The thread name must start with the pool's name "own", which shows the handler ran on
        // that pool.
        assertTrue(Regex("own-\\d+x{99}").matches(response.body()))
        assertEquals(404, get("/b").statusCode())
    }

    @Test fun http2WithoutServerOrDateHeaders() {
        val response = get("/a", HTTP_2)
        assertEquals(HTTP_2, response.version())
        assertEquals(emptyList(), listOf("server", "x-powered-by", "date").filter { response.headers().firstValue(it).isPresent })
    }

    @Test fun gzipWhileEnabled() {
        assertEquals(listOf("gzip"), get("/a").headers().allValues("content-encoding"))
        assertEquals(emptyList(), get("/a") { gzipEnabled = false }.headers().allValues("content-encoding"))
    }

    @Test fun errors() {
        assertEquals(500, get("/fail").statusCode())
        // With an errorsHandler set, its output replaces the default 500 answer.
        assertEquals("boom", get("/fail") { errorsHandler = ErrorsHandler { e, _, res -> res.writer.print(e.message) } }.body())
    }
}
