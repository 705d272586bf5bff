/*
 * Pairs a regionIdx with the photo Uri assigned to it.
 */
package cn.quarovex.ly.ui.previewmachine

import android.net.Uri

data class RegionAssignment(
    val regionIdx: Int,
    val photoUri: Uri,
)
