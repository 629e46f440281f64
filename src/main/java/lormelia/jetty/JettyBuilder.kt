/*
 * Holds Jetty server settings that callers change before build. Build then wraps the routes in one
 * servlet mapped to every path, optionally behind gzip. It serves that servlet on a single
 * connector speaking HTTP/1.1 and cleartext HTTP/2 on the chosen port.
 */
package lormelia.jetty

import lormelia.ErrorsHandler
import lormelia.Lormelia
import lormelia.Routing
import org.eclipse.jetty.http2.server.HTTP2CServerConnectionFactory
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.gzip.GzipHandler
import org.eclipse.jetty.ee10.servlet.ServletContextHandler
import org.eclipse.jetty.ee10.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.eclipse.jetty.util.thread.ThreadPool

public class JettyBuilder {

    /**
     * Both connection factories share this configuration, so these header settings hold for
     * HTTP/1.1 and HTTP/2 alike.
     */
    private val httpConfiguration: HttpConfiguration = HttpConfiguration().apply {
        sendServerVersion = false
        sendXPoweredBy = false
        sendDateHeader = false
    }

    public var port: Int = 80

    public var threadPool: ThreadPool = QueuedThreadPool()

    public var errorsHandler: ErrorsHandler? = null

    public var gzipEnabled: Boolean = true

    /**
     * Reads the mutable settings once, so later changes to them do not affect the returned Server.
     */
    internal fun build(routing: List<Routing>): Server {
        val servlet = Lormelia.servlet(routing, errorsHandler)
        // Plain context: no sessions, no security
        val servletHandler = ServletContextHandler(ServletContextHandler.NO_SESSIONS).apply {
            addServlet(ServletHolder(servlet), "/*")
        }
        val http1 = HttpConnectionFactory(httpConfiguration)
        val http2 = HTTP2CServerConnectionFactory(httpConfiguration)
        return Server(threadPool).apply {
            this.handler = if (gzipEnabled) GzipHandler(servletHandler) else servletHandler
            // HTTP/1.1 is listed first, so it is the connector's default protocol, and the
            // cleartext HTTP/2 factory serves clients that ask for it.
            addConnector(ServerConnector(this, http1, http2).also { connector ->
                connector.port = port
            })
        }
    }
}
