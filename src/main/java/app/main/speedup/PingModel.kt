/*
 * Measures how fast each proxy answers by running the system ping command for all of them at once.
 * Each config's timeout is set to its average round trip, and the list is sorted in place so the
 * fastest comes first. The same list is then passed to the callback. createNationBundle is
 * separate: it builds a Bundle with a "nation" key from a server location.
 */
package app.main.speedup

import android.os.Bundle
import android.text.TextUtils
import app.vpn.model.ProxyConfig
import app.vpn.model.ServerLocation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections
import java.util.Locale

class PingModel {
    var lastPing: Long = 0
    /**
     * The "nation" value is empty for a null location, "spark" for the default location, and
     * otherwise the city code in lowercase.
     */
    fun createNationBundle(location: ServerLocation?): Bundle {
        val bundle = Bundle()
        bundle.putString(
            "nation",
            if (location == null) "" else if (location.isDefault()) "spark" else location.cityCode.lowercase(Locale.getDefault())
        )
        return bundle
    }

    suspend fun pingConfigs(list: ArrayList<ProxyConfig>, timeOut: Int, onResult: (ArrayList<ProxyConfig>) -> Unit) {
        // withContext returns only after every launched child finishes, so the sort below sees
        // every timeout already filled in.
        withContext(Dispatchers.Default) {
            for (i in list.indices) {
                launch(Dispatchers.Default) {
                    val timeout = async { pingProcess(list[i].ip, timeOut) }
                    list[i].timeout = timeout.await()
                }
            }
        }
        // The list is sorted in place in ascending timeout order.
        if (list.size > 1) {
            Collections.sort(list, PingComparator())
        }
        onResult.invoke(list)
    }

    // Runs the system ping and returns the average round trip in ms, or 2000 if it could not be read.
    private fun pingProcess(ip: String, timeOut: Int): Int {
        // -c takes its packet count from timeOut, and -w 2 caps the whole run at two seconds.
        val p = Runtime.getRuntime().exec("ping -c " + timeOut + " -w " + 2 + " " + ip)
        val stream = p.inputStream
        val inputStreamReader = InputStreamReader(stream)
        val bufferedReader = BufferedReader(inputStreamReader)
        var s = bufferedReader.readLine()
        var value: String? = ""
        while (s != null) {
            if (s.contains("avg")) {
                // The search for "/" starts at index 20 to skip the labels. For the line "rtt
                // min/avg/max/mdev = 10.123/25.456/30.789/2.1 ms", the slash found is at 29, and
                // the text up to the next "." gives "25", the integer part of the average.
                val slash = s.indexOf("/", 20)
                value = s.substring(slash + 1, s.indexOf(".", slash))
            }
            s = bufferedReader.readLine()
        }
        bufferedReader.close()
        p.destroy()
        // If no avg line appears, or the parsed text is not digits, the result is the 2000
        // fallback.
        return if (value!!.isNotEmpty() && TextUtils.isDigitsOnly(value)) {
            Integer.parseInt(value)
        } else 2000
    }

    /**
     * Both elements must be non-null, or the !! throws during the sort.
     */
    class PingComparator : kotlin.Comparator<ProxyConfig?> {
        override fun compare(o1: ProxyConfig?, o2: ProxyConfig?): Int {
            return o1!!.timeout.compareTo(o2!!.timeout)
        }
    }
}
