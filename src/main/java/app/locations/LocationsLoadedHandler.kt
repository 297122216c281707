/*
 * Appends the loaded locations to the activity's list. It keeps the current selection when an
 * entry matches it by isSame, and otherwise selects the first entry. It then removes the loading
 * view and refreshes the adapter.
 */
package app.locations

import android.widget.ImageView
import app.vpn.model.ServerLocation
import com.brirozo.fast.R
import com.brirozo.fast.pages.locations.LocationActivity

class LocationsLoadedHandler(private val activity: LocationActivity) : (ArrayList<ServerLocation>) -> Unit {

    override fun invoke(locations: ArrayList<ServerLocation>) {
        activity.locations.addAll(locations)
        if (LocationActivity.selectedLocation != null) {
            val same = activity.locations.firstOrNull { it.isSame(LocationActivity.selectedLocation!!) }
            if (same == null) {
                // Requires the list to have at least one entry; via GetLocationsAction this is the
                // empty-named default.
                LocationActivity.selectedLocation = activity.locations[0]
                activity.locations[0].isChoiced = true
            } else {
                same.isChoiced = true
            }
        } else {
            LocationActivity.selectedLocation = activity.locations[0]
            activity.locations[0].isChoiced = true
        }

        val loadingView = activity.loadingView
        // The loading view is removed only when both it and rootView are non-null.
        if (loadingView != null) {
            activity.rootView?.let { rootView ->
                rootView.removeView(loadingView)
                activity.loadingView?.findViewById<ImageView>(R.id.loadingImg)?.clearAnimation()
            }
        }
        activity.adapter.notifyDataSetChanged()
    }
}
