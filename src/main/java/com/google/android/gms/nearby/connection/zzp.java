/*
 * Rebuilds a zzo from a safe-parcel stream. It validates the object header to learn where the
 * object ends, reads tagged fields until that offset, and passes the collected values to the zzo
 * constructor in a fixed order.
 */
package com.google.android.gms.nearby.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzp implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel parcel) {
    // The returned end offset bounds the loop, so fields after it are left for the enclosing
    // parcel.
    int end = SafeParcelReader.validateObjectHeader(parcel);
    String name = null;
    byte[] originalId = null;
    byte[] controllerId = null;
    byte[] middlewareId = null;
    // If field 5 is absent, uid stays 0; absent fields 1 to 4 stay null.
    int uid = 0;
    while (parcel.dataPosition() < end) {
      int header = SafeParcelReader.readHeader(parcel);
      switch (SafeParcelReader.getFieldId(header)) {
        case 1:
          name = SafeParcelReader.createString(parcel, header);
          break;
        case 2:
          originalId = SafeParcelReader.createByteArray(parcel, header);
          break;
        case 3:
          controllerId = SafeParcelReader.createByteArray(parcel, header);
          break;
        case 4:
          middlewareId = SafeParcelReader.createByteArray(parcel, header);
          break;
        case 5:
          uid = SafeParcelReader.readInt(parcel, header);
          break;
        default:
          // Unknown field ids are skipped using their encoded size, so parcels carrying extra
          // fields still read.
          SafeParcelReader.skipUnknownField(parcel, header);
          break;
      }
    }
    // Throws if reading did not stop exactly at the end offset.
    SafeParcelReader.ensureAtEnd(parcel, end);
    return new zzo(name, originalId, controllerId, middlewareId, uid);
  }

  @Override
  public final Object[] newArray(int size) {
    return new zzo[size];
  }
}
