// Stand-in for Google Play Services Nearby Connections (not served by any registry): discovery runs and
// finds no endpoint, and a connection request reaches no one.
package com.google.android.gms.nearby.connection;

public final class ConnectionsClient {
  private EndpointDiscoveryCallback discovery;

  public void startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
    discovery = callback;
  }

  public void stopDiscovery() {
    discovery = null;
  }

  /** No endpoint is ever found, so every request names an endpoint that is gone. */
  public void requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
    callback.onDisconnected(endpointId);
  }

  /** No connection is ever initiated, so none is accepted. */
  public void acceptConnection(String endpointId, PayloadCallback callback) {}
}
