/*
 * Observer that shows each new VPN state string in the activity's state label, looking up the view
 * on every change.
 */
package app.main.speedup

import android.widget.TextView
import androidx.lifecycle.Observer
import com.brirozo.fast.R
import com.brirozo.fast.pages.main.MainActivity

class VpnStateObserver(private val activity: MainActivity) : Observer<String> {
    override fun onChanged(state: String) {
        val vpnStateText = activity.findViewById<TextView>(R.id.vpnStateText)
        vpnStateText.text = state
    }
}
