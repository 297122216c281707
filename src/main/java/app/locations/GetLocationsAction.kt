/*
 * Wraps a location callback so that it runs on the main dispatcher. Before the callback runs, an
 * empty-named ServerLocation is inserted at index 0 of the received list.
 */
package app.locations

import app.vpn.model.ServerLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GetLocationsAction(private val action: (ArrayList<ServerLocation>) -> Unit) : (ArrayList<ServerLocation>) -> Unit {
    override fun invoke(locations: ArrayList<ServerLocation>) {
        GlobalScope.launch(Dispatchers.Main) {
            val defaultLocation = ServerLocation("")
            // Mutates the caller's list; LocationsLoadedHandler falls back to index 0, which is
            // this entry.
            locations.add(0, defaultLocation)
            action.invoke(locations)
        }
    }
}
