// Stand-in for Google Play Services Nearby Connections, which no registry serves: the entry point the
// app calls. Its client discovers nothing, as on a unit without Play Services.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
  private Nearby() {}

  public static ConnectionsClient getConnectionsClient(Context context) {
    return new ConnectionsClient();
  }
}
