// Stand-in for the ad SDK's internal proxy of the native-ad image interface (not served by any
// registry): each call sends its transaction code and reads the reply in the order l1 writes it.
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;

public class o1 implements m1 {
  private final IBinder remote;

  public o1(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  /** Sends the code and returns the reply, past its status header; the caller recycles it. */
  private Parcel call(int code) {
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try {
      data.writeInterfaceToken("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
      remote.transact(code, data, reply, 0);
      reply.readException();
      return reply;
    } catch (RemoteException e) {
      reply.recycle();
      throw new IllegalStateException(e);
    } finally {
      data.recycle();
    }
  }

  @Override
  public IObjectWrapper R0() {
    Parcel reply = call(1);
    IObjectWrapper drawable = IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
    reply.recycle();
    return drawable;
  }

  @Override
  public Uri j() {
    Parcel reply = call(2);
    Uri uri = reply.readInt() != 0 ? Uri.CREATOR.createFromParcel(reply) : null;
    reply.recycle();
    return uri;
  }

  @Override
  public double L() {
    Parcel reply = call(3);
    double scale = reply.readDouble();
    reply.recycle();
    return scale;
  }

  @Override
  public int getWidth() {
    return readInt(4);
  }

  @Override
  public int getHeight() {
    return readInt(5);
  }

  private int readInt(int code) {
    Parcel reply = call(code);
    int value = reply.readInt();
    reply.recycle();
    return value;
  }
}
