package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.runtime.MutableState

/**
 * Keeps the MutableState itself, not its current value, so resetViewport receives the live state.
 */
internal class ResetViewportAction(private val resetViewportVersion: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        resetViewport(resetViewportVersion)
    }
}

/** A new version makes the canvas drop its measured size and gestures. */
internal fun resetViewport(resetViewportVersion: MutableState<Int>) {
    resetViewportVersion.value += 1
}
