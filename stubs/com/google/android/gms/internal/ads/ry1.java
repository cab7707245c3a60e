// Stand-in for the ad SDK's internal binder base (not served by any registry): a Binder that is its
// own IInterface and hands each transaction to a(code, data, reply, flags).
package com.google.android.gms.internal.ads;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract class ry1 extends Binder implements IInterface {
  protected ry1(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    return a(code, data, reply, flags);
  }

  protected abstract boolean a(int code, Parcel data, Parcel reply, int flags);
}
