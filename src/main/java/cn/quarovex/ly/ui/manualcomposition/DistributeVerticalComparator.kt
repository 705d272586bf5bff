/*
 * Orders composition layers by vertical center ratio, smallest first, for distribution.
 */
package cn.quarovex.ly.ui.manualcomposition

class DistributeVerticalComparator : Comparator<CompositionLayer> {
    override fun compare(o1: CompositionLayer, o2: CompositionLayer): Int {
        return o1.centerYRatio.compareTo(o2.centerYRatio)
    }
}
