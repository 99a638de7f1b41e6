/*
 * Holds a shared placeholder route: a HostRoute to the no-host HttpHost at port 0, with a null
 * second argument, an empty list, false, and plain tunnel and layer types.
 */
package route;

import com.elvalio.http.HttpHost;
import com.elvalio.http.conn.routing.RouteInfo;

import java.util.Collections;

import routing.HostRoute;

public abstract class RouteConstants {

    public static final HttpHost noHost = new HttpHost("127.0.0.255", 0, "no-host");

    public static final HostRoute emptyRoute = new HostRoute(noHost,
            null, Collections.emptyList(), false, RouteInfo.TunnelType.PLAIN, RouteInfo.LayerType.PLAIN);

}
