/*
 * Binder stub for the native ad image interface named by the descriptor string. The static
 * a(IBinder) turns a binder into an m1, and the transaction method answers incoming calls by
 * invoking the abstract image accessors and writing their results into the reply parcel.
 */
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import com.google.android.gms.dynamic.IObjectWrapper;

public abstract class l1 extends ry1 implements m1 {
  public l1() {
    super("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
  }

  /**
   * A null binder gives null. An m1 found by queryLocalInterface in the same process is returned
   * directly. Any other binder is wrapped in an o1.
   */
  public static m1 a(IBinder binder) {
    if (binder == null) {
      return null;
    }
    IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.formats.client.INativeAdImage");
    if (iInterface instanceof m1) {
      return (m1) iInterface;
    }
    return new o1(binder);
  }

  // Dispatches transaction codes 1-5 to the image accessors and writes the result to the reply.
  @Override
  protected final boolean a(int code, Parcel data, Parcel reply, int flags) {
    double scale;
    if (code != 1) {
      if (code != 2) {
        if (code == 3) {
          scale = L();
          // The no-exception header goes before the payload, so the reader must consume it first
          // and then the value.
          reply.writeNoException();
          reply.writeDouble(scale);
          return true;
        } else if (code == 4) {
          int width = getWidth();
          reply.writeNoException();
          reply.writeInt(width);
          return true;
        } else if (code != 5) {
          // Returning false for unrecognised codes tells the caller the transaction was not
          // handled here.
          return false;
        } else {
          int height = getHeight();
          reply.writeNoException();
          reply.writeInt(height);
          return true;
        }
      } else {
        Uri uri = j();
        reply.writeNoException();
        ty1.b(reply, uri);
        return true;
      }
    } else {
      IObjectWrapper drawable = R0();
      reply.writeNoException();
      ty1.a(reply, drawable);
      return true;
    }
  }
}
