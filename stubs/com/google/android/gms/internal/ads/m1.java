// Stand-in for the ad SDK's internal native-ad image interface (not served by any registry).
package com.google.android.gms.internal.ads;

import android.net.Uri;
import android.os.IInterface;
import com.google.android.gms.dynamic.IObjectWrapper;

public interface m1 extends IInterface {
  /** The drawable, wrapped. */
  IObjectWrapper R0();

  Uri j();

  /** The scale. */
  double L();

  int getWidth();

  int getHeight();
}
