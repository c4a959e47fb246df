// Stand-in for Google Mobile Ads' native ad, which no registry here serves: it holds no content.
package com.google.android.gms.ads.nativead

class NativeAd
