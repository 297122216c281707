/*
 * Holds the process-wide location list that ResultToListAction copies from.
 */
package app.locations

import app.vpn.model.ServerLocation

object LocationCache {
    var locations = ArrayList<ServerLocation>()
}
