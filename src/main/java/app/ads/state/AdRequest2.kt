/*
 * Carries one load attempt: its location, its config and request details. AdCacheCoroutine fills
 * in the request IP and nation only for admob loads while the VPN is connected; otherwise they
 * stay "none".
 */
package app.ads.state

import app.ads.config.AdConfig

class AdRequest2(
    @JvmField val adLocation: String,
    @JvmField val adConfig: AdConfig,//不可以是空的
    @JvmField var adRequestIp: String = "none",//请求前的
    @JvmField var adRequestNation: String = "none",//请求前的
    @JvmField var adShowIp: String = "",//展示时的
    @JvmField var adTimeOut: Long = 0L
) {

    override fun toString(): String {
        return "adLocation: $adLocation; adConfig: $adConfig; adRequestIp: $adRequestIp; adRequestNation: $adRequestNation; adShowIp: $adShowIp; adTimeOut: $adTimeOut"
    }
}
