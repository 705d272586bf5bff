/*
 * Supplies the four asset action chips for a flow row. Each chip pairs a fixed label and an
 * outlined icon with one of the constructor's callbacks, and the chips appear in constructor
 * order. The class is used by calling it as an invoke operator inside a FlowRowScope, so the
 * caller's FlowRow decides how the chips wrap and are spaced.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Save

@OptIn(ExperimentalLayoutApi::class)
internal class AssetsSheetFlowRowContent(
    private val onImportBase: () -> Unit,
    private val onImportLayers: () -> Unit,
    private val onImportConfig: () -> Unit,
    private val onExportConfig: () -> Unit
) {
    /**
     * The callbacks are passed straight to the chips, so this class keeps no state and every click
     * goes back to the caller.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        ActionChip(
            label = "导入底图",
            icon = Icons.Outlined.Image,
            onClick = onImportBase
        )
        ActionChip(
            label = "导入图层",
            icon = Icons.Outlined.AddPhotoAlternate,
            onClick = onImportLayers
        )
        ActionChip(
            label = "导入源文件",
            icon = Icons.Outlined.FileOpen,
            onClick = onImportConfig
        )
        ActionChip(
            label = "导出源文件",
            icon = Icons.Outlined.Save,
            onClick = onExportConfig
        )
    }
}
