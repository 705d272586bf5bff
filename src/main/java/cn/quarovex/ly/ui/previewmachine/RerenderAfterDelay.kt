/*
 * Waits delayMs only when it is positive, then rerenders the page; the last argument is true for
 * zero or negative delays.
 */
package cn.quarovex.ly.ui.previewmachine

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun PreviewMachineViewModel.rerenderAfterDelay(
    delayMs: Long,
    context: Context,
    pageIdx: Int
) {
    if (delayMs > 0) {
        delay(delayMs)
    }
    rerenderPageInternal(context, pageIdx, delayMs <= 0)
}
