/*
 * Applies the configure block to a new JettyBuilder and builds a Server from the routes.
 */
package lormelia.jetty

import lormelia.Routing
import org.eclipse.jetty.server.Server

public fun jetty(routing: Array<Routing>, configure: JettyBuilder.() -> Unit): Server {
    return JettyBuilder().apply(configure).build(routing.toList())
}
