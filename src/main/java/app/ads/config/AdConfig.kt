/*
 * Holds one waterfall entry. AdCacheCoroutine picks the loader by groupOfAd and typeOfAd, and
 * AdPriorityComparator puts cached ads with a higher level first.
 */
package app.ads.config

class AdConfig(
    @JvmField val id: String,
    @JvmField val typeOfAd: String, // 广告实现类型
    @JvmField val groupOfAd: String, // 广告实现提供方 "admob"
    @JvmField val level: Int // 优先级
) {
    // 默认的空配置
    internal constructor() : this(
        id = "",
        typeOfAd = "",
        groupOfAd = "admob",
        level = 0
    )

    override fun toString(): String {
        return "id: $id; typeOfAd: $typeOfAd; groupOfAd: $groupOfAd; level: $level;"
    }
}
