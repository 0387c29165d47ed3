/*
 * Holds a URL, a port and a timeout in milliseconds in final fields set once by the constructor.
 */
package app.transport;

import java.net.URL;

public final class ServerAddress {
    public final URL url;
    public final long timeoutMillis;
    public final int port;

    public ServerAddress(int port, URL url, long timeoutMillis) {
        this.port = port;
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }
}
