package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.ScrollState

/** 将页面平滑滚动回顶部 */
private suspend fun scrollPageToTop(pageScrollState: ScrollState) {
    // Suspends until the scroll animation ends or is cancelled.
    pageScrollState.animateScrollTo(0)
}
