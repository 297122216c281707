/*
 * A serializable VPN server location. The default entry has city code "null" and the name "Fastest
 * Servers", and two locations count as the same when their city codes match.
 */
package app.vpn.model

import java.io.Serializable

class ServerLocation(
    val city: String,
    val country: String = DefaultName,
    var isChoiced: Boolean = false,
    val cityCode: String = DefaultCityCode,
) : Serializable {
    val name: String
        get() = country

    fun isDefault(): Boolean {
        return cityCode == DefaultCityCode
    }

    fun isSame(other: ServerLocation): Boolean {
        return cityCode == other.cityCode
    }

    companion object {
        const val DefaultCityCode = "null"
        const val DefaultName = "Fastest Servers"
    }
}
