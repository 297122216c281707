/*
 * Loads a Google native ad through AdLoader, keeps the result in nativeAd, and passes close,
 * failure and click events to the callback through NativeAdListener.
 */
package app.ads.nativead2

import android.content.Context
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import app.ads.base2.BaseNativeAd
import app.ads.callback.AdCallback
import app.ads.state.AdRequest2

/**
 * Native advertisement implementation
 */
class NativeAdAdapter(adData: AdRequest2) : BaseNativeAd(adData) {
    
    var nativeAd: NativeAd? = null
    
    override fun load(context: Context, callback: AdCallback) {
        events.delegate = callback
        
        AdLoader.Builder(context, adData.adConfig.id)
            .forNativeAd { appAd ->
                nativeAd = appAd
                // onLoadStart fires only after nativeAd is set, so getAd already returns the new
                // ad at that point.
                events.onLoadStart()
            }.withAdListener(NativeAdListener(this)).build().loadAd(AdRequest.Builder().build())
        
    }
    
    override fun destroy() {
        // nativeAd stays null until a load succeeds, and destroy then does nothing.
        nativeAd?.destroy()
    }
    
    override fun getAd(): Any? = nativeAd
    
}
