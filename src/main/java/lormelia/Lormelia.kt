package lormelia

import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse

/**
 * One route: requests of this method and path go to its handler.
 */
public class Routing(
    public val method: String,
    public val path: String,
    public val handler: (HttpServletRequest, HttpServletResponse) -> Unit
)

/**
 * Writes the answer when a route's handler throws.
 */
public fun interface ErrorsHandler {
    public fun handle(error: Throwable, request: HttpServletRequest, response: HttpServletResponse)
}

public object Lormelia {

    /**
     * Serves the first matching route, else 404; errorsHandler, or 500, answers a route that throws.
     */
    public fun servlet(routing: List<Routing>, errorsHandler: ErrorsHandler?): HttpServlet = object : HttpServlet() {
        override fun service(request: HttpServletRequest, response: HttpServletResponse) {
            val route = routing.firstOrNull { it.method == request.method && it.path == request.requestURI }
                ?: return response.sendError(404)
            try {
                route.handler(request, response)
            } catch (error: Throwable) {
                errorsHandler?.handle(error, request, response) ?: response.sendError(500)
            }
        }
    }
}
