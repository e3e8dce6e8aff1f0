// Stand-in for a class of Google Play Services Nearby Connections, which no registry serves:
// the value that zzp reads from a parcel, with the constructor zzp calls.
package com.google.android.gms.nearby.connection;

public final class zzo {
  final String name;
  final byte[] originalId;
  final byte[] controllerId;
  final byte[] middlewareId;
  final int uid;

  zzo(String name, byte[] originalId, byte[] controllerId, byte[] middlewareId, int uid) {
    this.name = name;
    this.originalId = originalId;
    this.controllerId = controllerId;
    this.middlewareId = middlewareId;
    this.uid = uid;
  }
}
