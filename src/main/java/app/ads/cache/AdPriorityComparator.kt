package app.ads.cache

import app.ads.base.AdController

// 广告比较器（优先级降序排列）
class AdPriorityComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val ad1 = o1 as AdController
        val ad2 = o2 as AdController
        // Negated levels sort in descending order: levels 3, 1, 2 end up as 3, 2, 1.
        return compareValues(-ad1.adData.adConfig.level, -ad2.adData.adConfig.level)
    }
}
