/*
 * On a tap, marks the tapped location as the only chosen one, stores it as
 * LocationActivity.selectedLocation and redraws the list. While the VPN is connected, the tap also
 * ends the activity through finishWithResult.
 */
package app.locations

import android.view.View
import android.widget.AdapterView
import app.vpn.model.CurVpnState
import com.brirozo.fast.pages.locations.LocationActivity

class LocationItemClickListener(private val activity: LocationActivity) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        for (location in activity.locations) {
            location.isChoiced = false
        }
        // position must index activity.locations in the same order the adapter shows.
        activity.locations[position].isChoiced = true
        LocationActivity.selectedLocation = activity.locations[position]
        activity.adapter.notifyDataSetChanged()

        if (CurVpnState.getInstance().isConnected) {
            activity.finishWithResult()
        }
    }
}
