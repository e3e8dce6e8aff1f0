// Stand-in for Google Play Services Nearby Connections (not served by any registry).
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {}
