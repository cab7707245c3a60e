// Stand-in for the ad SDK's internal parcel helpers (not served by any registry).
package com.google.android.gms.internal.ads;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class ty1 {
  private ty1() {}

  /** Writes the interface's binder, or null. */
  public static void a(Parcel parcel, IInterface iInterface) {
    parcel.writeStrongBinder(iInterface == null ? null : iInterface.asBinder());
  }

  /** Writes a presence flag, then the parcelable when there is one. */
  public static void b(Parcel parcel, Parcelable parcelable) {
    if (parcelable == null) {
      parcel.writeInt(0);
    } else {
      parcel.writeInt(1);
      parcelable.writeToParcel(parcel, 0);
    }
  }
}
