/*
 * Orders composition layers by horizontal center ratio, smallest first, for distribution.
 */
package cn.quarovex.ly.ui.manualcomposition

class DistributeHorizontalComparator : Comparator<CompositionLayer> {
    override fun compare(o1: CompositionLayer, o2: CompositionLayer): Int {
        return o1.centerXRatio.compareTo(o2.centerXRatio)
    }
}
