/*
 * Maps the three tap gestures on the composition canvas to layer selection actions, using
 * hitTester to turn a touch offset into a layer id, or null on a miss. A double tap on a layer
 * selects it and opens adjustment, and a long press toggles it in the multi-selection. A single
 * tap selects the hit layer, or clears the selection when nothing is hit.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CompositionCanvasTapHandler(
    private val hitTester: (Offset) -> String?,
    private val onSelectLayer: (String) -> Unit,
    private val onOpenAdjust: () -> Unit,
    private val onToggleSelectLayer: (String) -> Unit,
    private val onClearSelection: () -> Unit
) {
    suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { offset ->
                val hitLayerId = hitTester(offset)
                if (hitLayerId != null) {
                    // onOpenAdjust takes no id, so the hit layer is selected before it is called.
                    onSelectLayer(hitLayerId)
                    onOpenAdjust()
                }
            },
            onLongPress = { offset ->
                val hitLayerId = hitTester(offset)
                if (hitLayerId != null) {
                    onToggleSelectLayer(hitLayerId)
                }
            },
            onTap = { offset -> 
                val hitLayerId = hitTester(offset)
                if (hitLayerId != null) {
                    onSelectLayer(hitLayerId)
                } else {
                    onClearSelection()
                }
            }
        )
    }
}
