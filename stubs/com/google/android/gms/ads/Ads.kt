// Stand-in for Google Mobile Ads, which no registry here serves: no ad service is reached.
// loadAd hands a stand-in NativeAd straight to the listener given to forNativeAd.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

object MobileAds {
    fun initialize(context: Context) {}
}

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdLoader private constructor(private val listener: ((NativeAd) -> Unit)?) {
    fun loadAd(request: AdRequest) {
        listener?.invoke(NativeAd())
    }

    class Builder(context: Context, adUnitId: String) {
        private var listener: ((NativeAd) -> Unit)? = null

        fun forNativeAd(listener: (NativeAd) -> Unit) = apply { this.listener = listener }

        fun build() = AdLoader(listener)
    }
}
