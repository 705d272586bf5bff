package cn.quarovex.ly.ui.filmapplicator

/**
 * Animates the page scroll back to the top, offset zero.
 */
private suspend fun animatePageToStart(pageScrollState: androidx.compose.foundation.ScrollState) {
    pageScrollState.animateScrollTo(0)
}
