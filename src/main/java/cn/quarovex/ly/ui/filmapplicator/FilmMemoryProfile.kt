package cn.quarovex.ly.ui.filmapplicator

import kotlin.math.max

/**
 * 设备堆内存上限（MB）信息。
 */
data class FilmMemoryProfile(
    val memoryClassMb: Int,
    val largeMemoryClassMb: Int
) {
    /**
     * 可见堆上限和大堆上限中的较大值。
     */
    val performanceClassMb: Int = max(memoryClassMb, largeMemoryClassMb)
}
