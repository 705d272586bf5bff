/*
 * Builds a byte mask for one label in a row-major label map, set to 0xFF where a pixel is kept and
 * left 0 elsewhere. The mask covers the region's bounds widened by the margin and clamped to the
 * image. A zero margin copies label matches directly. A positive margin grows the region and a
 * negative one shrinks it, both by square windows of radius |margin|. A 2D prefix sum over the
 * unpadded bounds makes each window count a constant-time lookup.
 */
package cn.quarovex.ly.ui.previewmachine

internal fun buildRegionAlphaMask(
    labels: IntArray,
    width: Int,
    height: Int,
    targetLabel: Int,
    bounds: IntRegionBounds,
    margin: Int
): RegionAlphaData {
    val paddedLeft = (bounds.left - margin).coerceIn(0, width - 1)
    val paddedTop = (bounds.top - margin).coerceIn(0, height - 1)
    // The lower limit paddedLeft + 1 keeps the crop at least one pixel wide even when clamping
    // collapses it; for example, left 0 with margin 3 clamps to 0.
    val paddedRight = (bounds.right + margin).coerceIn(paddedLeft + 1, width)
    val paddedBottom = (bounds.bottom + margin).coerceIn(paddedTop + 1, height)
    val paddedWidth = paddedRight - paddedLeft
    val paddedHeight = paddedBottom - paddedTop
    val alpha = ByteArray(paddedWidth * paddedHeight)
    if (margin == 0) {
        for (y in paddedTop until paddedBottom) {
            for (x in paddedLeft until paddedRight) {
                if (labels[y * width + x] == targetLabel) {
                    alpha[(y - paddedTop) * paddedWidth + (x - paddedLeft)] = 0xFF.toByte()
                }
            }
        }
        return RegionAlphaData(paddedWidth, paddedHeight, alpha)
    }
    val baseW = bounds.right - bounds.left
    val baseH = bounds.bottom - bounds.top
    val ps = baseW + 1
    val prefix = IntArray((baseH + 1) * ps)
    for (ny in 0 until baseH) {
        var rowSum = 0
        for (nx in 0 until baseW) {
            val py = bounds.top + ny
            val px = bounds.left + nx
            if (labels[py * width + px] == targetLabel) rowSum++
            prefix[(ny + 1) * ps + (nx + 1)] = prefix[ny * ps + (nx + 1)] + rowSum
        }
    }
    // Counts hits in the half-open rectangle [x0i,x1i)×[y0i,y1i) in base coordinates, clipped to
    // the base, so cells outside it count as misses. For an all-hit 2×2 base, prefix[2*3+2] is 4.
    fun countInBase(x0i: Int, y0i: Int, x1i: Int, y1i: Int): Int {
        val cx0 = x0i.coerceIn(0, baseW)
        val cy0 = y0i.coerceIn(0, baseH)
        val cx1 = x1i.coerceIn(0, baseW)
        val cy1 = y1i.coerceIn(0, baseH)
        if (cx0 >= cx1 || cy0 >= cy1) return 0
        return prefix[cy1 * ps + cx1] - prefix[cy0 * ps + cx1] - prefix[cy1 * ps + cx0] + prefix[cy0 * ps + cx0]
    }
    val r = kotlin.math.abs(margin)
    for (y in paddedTop until paddedBottom) {
        for (x in paddedLeft until paddedRight) {
            val lx = x - bounds.left
            val ly = y - bounds.top
            // Growing keeps a pixel if its (2r+1)-square window holds any hit. Shrinking keeps it
            // only if the window lies fully inside the base and all cells hit; with r=1 that means
            // a count of 9.
            val keep = if (margin > 0) {
                countInBase(lx - r, ly - r, lx + r + 1, ly + r + 1) > 0
            } else {
                val x0i = lx - r
                val y0i = ly - r
                val x1i = lx + r + 1
                val y1i = ly + r + 1
                x0i >= 0 && y0i >= 0 && x1i <= baseW && y1i <= baseH &&
                    countInBase(x0i, y0i, x1i, y1i) == (x1i - x0i) * (y1i - y0i)
            }
            if (keep) {
                alpha[(y - paddedTop) * paddedWidth + (x - paddedLeft)] = 0xFF.toByte()
            }
        }
    }
    return RegionAlphaData(paddedWidth, paddedHeight, alpha)
}
