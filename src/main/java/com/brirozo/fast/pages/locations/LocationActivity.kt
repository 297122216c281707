/*
 * Lists server locations under a rotating loading overlay, using a copy of LocationCache when it
 * has entries and otherwise fetching them through InterfaceProvider. Both paths feed the same
 * GetLocationsAction. Leaving through back logs an event, may show a cached fullscreen ad, and
 * then returns selectedLocation as the "ChoiceLocation" extra with RESULT_OK. selectedLocation
 * lives in the companion object, so every instance shares it.
 */
package com.brirozo.fast.pages.locations

import unnamed.ActionClickListener
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import f.adapter.LocationAdapter
import app.ads.AdCache
import app.ads.callback.NoOpAdCallback
import app.ads.base.AdController
import app.ads.fullscreen.FullscreenAd
import app.analytics.Analytics
import app.vpn.model.ServerLocation
import app.locations.GetLocationsAction
import app.locations.LocationCache
import app.locations.LocationItemClickListener
import app.locations.LocationsLoadedHandler
import app.locations.ResultToListAction
import app.provider.InterfaceProvider
import com.brirozo.fast.R

class LocationActivity : AppCompatActivity() {
    var rootView: ViewGroup? = null
    var loadingView: View? = null
    lateinit var adapter: LocationAdapter
    /**
     * This same list instance is handed to the adapter in onCreate.
     */
    val locations = ArrayList<ServerLocation>()

    companion object {
        var selectedLocation: ServerLocation? = null
    }

    /**
     * A fullscreen ad is shown only if one is cached and the activity is resumed. Otherwise the
     * screen finishes at once.
     */
    fun exitWithAd() {
        val params = Bundle()
        params.putString("place", "nation")
        Analytics.logEvent("leave_function", params)
        val cached = AdCache.popCachedAd("AdLocationMainBack")
        if (cached != null && lifecycle.currentState == Lifecycle.State.RESUMED) {
            if (cached is FullscreenAd) {
                cached.place = "leave_function"
                cached.show(this, -1, adCallback)
                // The return defers finishing to adCallback, which sets the result when the ad
                // reports ready.
                return
            }
        }
        finishWithResult()
    }

    fun finishWithResult() {
        val data = Intent()
        // The extra is written even when no location has been chosen, in which case it is null.
        data.putExtra("ChoiceLocation", selectedLocation)
        setResult(RESULT_OK, data)
        finish()
    }

    private val adCallback = object : NoOpAdCallback() {
        override fun onAdReady(ad: AdController, cached: Boolean) {
            finishWithResult()
        }
    }

    override fun onBackPressed() {
        exitWithAd()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location)
        // Preloading here gives exitWithAd a chance of finding a cached back ad.
        AdCache.loadAd("AdLocationMainBack", null)
        adapter = LocationAdapter(locations, this)
        rootView = window.decorView.findViewById(android.R.id.content)
        loadingView = LayoutInflater.from(this).inflate(R.layout.loading_dialog, null)
        // Because the overlay was inflated with no parent, the match-parent size is supplied here
        // and it covers the whole content area.
        rootView?.addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        loadingView?.findViewById<ImageView>(R.id.loadingImg)?.let {
            val animation = AnimationUtils.loadAnimation(this, R.anim.rotate_anim)
            animation.interpolator = LinearInterpolator()
            it.startAnimation(animation)
        }

        val loadedHandler = LocationsLoadedHandler(this)
        val action: (ArrayList<ServerLocation>) -> Unit = GetLocationsAction(loadedHandler)
        // 没有缓存时从接口拉取，否则直接使用缓存的副本
        if (LocationCache.locations.isEmpty()) {
            InterfaceProvider.getLocations(ResultToListAction(action))
        } else {
            // The handler receives its own list, so later changes to it do not touch
            // LocationCache.
            val list = ArrayList<ServerLocation>()
            list.addAll(LocationCache.locations)
            action(list)
        }

        findViewById<ListView>(R.id.locationListView).adapter = adapter
        findViewById<ListView>(R.id.locationListView).onItemClickListener =
            LocationItemClickListener(this)

        // Both buttons share one listener class and differ only in the first argument.
        findViewById<ImageView>(R.id.returnImg).setOnClickListener(ActionClickListener(0, this))
        findViewById<ImageView>(R.id.gfitImg).setOnClickListener(ActionClickListener(1, this))
    }
}
