// Stand-in for Google Play Services Nearby Connections (not served by any registry).
package com.google.android.gms.nearby.connection;

public final class Strategy {
  public static final Strategy P2P_POINT_TO_POINT = new Strategy();

  private Strategy() {}
}
