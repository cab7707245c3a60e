// Stand-in for the Google Mobile Ads SDK's AdRequest: a request that keeps each network's extras
// (e.g. AdMobAdapter's npa=1), readable through getNetworkExtrasBundle.
package com.google.android.gms.ads

import android.os.Bundle

class AdRequest private constructor(private val networkExtras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapterClass: Class<*>): Bundle? = networkExtras[adapterClass]

    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder {
            networkExtras[adapterClass] = extras
            return this
        }

        fun build() = AdRequest(HashMap(networkExtras))
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}
