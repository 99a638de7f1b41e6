// Stand-in for org.apache.http.conn.routing.RouteInfo (Apache HttpClient 4, shaded): the tunnel and layer kinds.
package com.elvalio.http.conn.routing;

public interface RouteInfo {

    enum TunnelType { PLAIN, TUNNELLED }

    enum LayerType { PLAIN, LAYERED }
}
