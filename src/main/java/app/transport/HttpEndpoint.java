/*
 * Pairs an endpoint URL with its EndpointConfig and a name in final fields set once by the
 * constructor.
 */
package app.transport;

import java.net.URL;

import model.EndpointConfig;

public final class HttpEndpoint {
    public final URL url;
    public final EndpointConfig config;
    public final String name;

    public HttpEndpoint(URL url, EndpointConfig config, String name) {
        this.url = url;
        this.config = config;
        this.name = name;
    }
}
