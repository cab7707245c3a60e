// Stand-in for the Google Mobile Ads SDK's MediaView: the frame a native ad's image or video goes in
// (the stand-in ads carry no media, so it stays empty).
package com.google.android.gms.ads.formats

import android.content.Context
import android.widget.FrameLayout

class MediaView(context: Context) : FrameLayout(context)
