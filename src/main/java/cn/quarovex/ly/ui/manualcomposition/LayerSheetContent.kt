/*
 * Builds the layer panel body inside a ColumnScope: a title, then one LayerCard per entry in
 * state.layers, drawn from the end of the list to the start. Each card gets its stack index and
 * two selection flags read from the shared ManualCompositionState. It also gets the eleven
 * id-taking callbacks from the constructor, each bound to that layer's id, so the card's actions
 * need no arguments.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LayerSheetContent(
    private val state: ManualCompositionState,
    private val onSelect: (String) -> Unit,
    private val onToggleSelect: (String) -> Unit,
    private val onOpenAdjust: (String) -> Unit,
    private val onMoveTop: (String) -> Unit,
    private val onMoveBottom: (String) -> Unit,
    private val onMoveUp: (String) -> Unit,
    private val onMoveDown: (String) -> Unit,
    private val onToggleVisible: (String) -> Unit,
    private val onToggleLocked: (String) -> Unit,
    private val onDuplicate: (String) -> Unit,
    private val onDelete: (String) -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke() {
        SheetTitle(
            title = "图层面板",
            subtitle = "参考成熟编辑器的图层抽屉，优先把选中、锁定、显隐、排序集中到这里。"
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Example: with three layers, reversedIndex 0 is layers[2] and gets number 2, and the last
        // card drawn is layers[0] with number 0. The single selectedLayerId and the
        // selectedLayerIds set are checked separately, so a card can show either flag or both.
        val layers = state.layers
        // Topmost layer first; number is the layer's index in the stack
        layers.asReversed().forEachIndexed { reversedIndex, layer ->
            LayerCard(
                layer = layer,
                number = state.layers.lastIndex - reversedIndex,
                selected = state.selectedLayerId == layer.id,
                multiSelected = state.selectedLayerIds.contains(layer.id),
                onSelect = { onSelect(layer.id) },
                onToggleSelect = { onToggleSelect(layer.id) },
                onOpenAdjust = { onOpenAdjust(layer.id) },
                onMoveTop = { onMoveTop(layer.id) },
                onMoveBottom = { onMoveBottom(layer.id) },
                onMoveUp = { onMoveUp(layer.id) },
                onMoveDown = { onMoveDown(layer.id) },
                onToggleVisible = { onToggleVisible(layer.id) },
                onToggleLocked = { onToggleLocked(layer.id) },
                onDuplicate = { onDuplicate(layer.id) },
                onDelete = { onDelete(layer.id) }
            )
            // A spacer follows every card, including the last one.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
