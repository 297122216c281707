/*
 * Lists the events an ad load or show reports. AdCache uses onLoadStart to mean an ad is cached,
 * along with onError and onLog.
 */
package app.ads.callback

import app.ads.base.AdController

interface AdCallback {
    fun onLoadStart()
    //广告有了
    fun onAdReady(iBaseAd: AdController, wfCache: Boolean)
    //广告没有了
    fun onAdFailed(ad: AdController?, msg: String)
    //广告展示了
    fun onAdShown(iBaseAd: AdController)
    //广告关闭了
    fun onClosed()
    fun onAdClicked(iBaseAd: AdController)
    //广告加载阶段其他异常信息
    fun onError(msg: String)
    fun onLog(msg: String)
}
