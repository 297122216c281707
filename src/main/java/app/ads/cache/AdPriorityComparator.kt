/*
 * Sorts controllers by their config level, highest first; levels 1, 5, 3 become 5, 3, 1.
 */
package app.ads.cache

import app.ads.base.AdController

// 广告比较器（优先级降序排列）
class AdPriorityComparator : Comparator<AdController> {
    override fun compare(ad1: AdController, ad2: AdController): Int {
        return compareValues(-ad1.adData.adConfig.level, -ad2.adData.adConfig.level)
    }
}
