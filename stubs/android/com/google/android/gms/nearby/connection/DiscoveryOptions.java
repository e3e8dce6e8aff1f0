// Stand-in for Google Play Services Nearby Connections (not served by any registry).
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
  public static final class Builder {
    public Builder setStrategy(Strategy strategy) {
      return this;
    }

    public DiscoveryOptions build() {
      return new DiscoveryOptions();
    }
  }
}
