// Stand-in for Google's native ad templates, which no registry here serves: TemplateView is a
// plain empty frame that shows nothing of the ad it is given.
package com.google.android.ads.nativetemplates

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

class NativeTemplateStyle {
    class Builder {
        fun build() = NativeTemplateStyle()
    }
}

class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setStyles(styles: NativeTemplateStyle) {}

    fun setNativeAd(ad: NativeAd) {}
}
