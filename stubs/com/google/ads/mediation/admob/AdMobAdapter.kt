// Stand-in for the AdMob mediation adapter (play-services-ads): only its class is used, as the key
// of an AdRequest's network extras (npa=1).
package com.google.ads.mediation.admob

class AdMobAdapter
