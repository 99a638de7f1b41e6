/*
 * Immutable holder for one HTTP route: target host, local address, proxy list, and the secure,
 * tunnel and layer settings. The constructor stores each argument as given, with no checks or
 * copies, so a caller that later changes the proxy list also changes this route's chain.
 */
package routing;

import com.elvalio.http.HttpHost;
import com.elvalio.http.conn.routing.RouteInfo;

import java.net.InetAddress;
import java.util.List;

/**
 * Route to a target host: local address, proxies, and whether it is secure, tunnelled or layered.
 */
public final class HostRoute {

    public final HttpHost targetHost;
    public final InetAddress localAddress;
    public final List<HttpHost> proxyChain;
    public final boolean secure;
    public final RouteInfo.TunnelType tunnelled;
    public final RouteInfo.LayerType layered;

    public HostRoute(HttpHost target, InetAddress local, List<HttpHost> proxies, boolean secure,
            RouteInfo.TunnelType tunnelled, RouteInfo.LayerType layered) {
        this.targetHost = target;
        this.localAddress = local;
        this.proxyChain = proxies;
        this.secure = secure;
        this.tunnelled = tunnelled;
        this.layered = layered;
    }
}
