package com.brirozo.fast.pages.gift

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ads.AdCache
import app.ads.callback.NoOpAdCallback
import app.ads.fullscreen.FullscreenAd
import com.brirozo.fast.R

/**
 * The gift page, opened with the "from" extra (HPage or nation): shows the gift ad, from the cache
 * at once or as soon as it is loaded.
 */
class GiftActivity : AppCompatActivity() {

    private val adCallback = object : NoOpAdCallback() {
        override fun onLoadStart() {
            val ad = AdCache.popCachedAd("AdLocationGift")
            if (ad is FullscreenAd && !isFinishing) {
                ad.place = intent.getStringExtra("from") ?: ""
                ad.show(this@GiftActivity, -1, NoOpAdCallback())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift)
        AdCache.loadAd("AdLocationGift", adCallback)
    }
}
