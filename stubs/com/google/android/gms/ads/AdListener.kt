// Stand-in for the Google Mobile Ads SDK's AdListener: the events an ad loader reports to its caller.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdLeftApplication() {}
}
