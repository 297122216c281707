/*
 * Common contract for an ad: its request data, a validity check, and load and show steps.
 */
package app.ads.base

import android.content.Context
import app.ads.callback.AdCallback
import app.ads.state.AdRequest2

interface AdController {
    val adData: AdRequest2
    fun isValid(): Boolean
    fun load(context: Context, callback: AdCallback)
    fun show(context: Context, type: Int, callback: AdCallback)
}
