// Stand-in for Google Play Services Nearby Connections (not served by any registry).
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public abstract class ConnectionResolution {
  public abstract Status getStatus();
}
