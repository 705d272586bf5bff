package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import icons.PainterProviderBase
import icons.PainterProviderExportConfig
import icons.PainterProviderImportConfig
import icons.PainterProviderLayers

/**
 * Lays the asset actions out as chips in a FlowRow, so they wrap onto new lines when the row is
 * too narrow.
 */
@OptIn(ExperimentalLayoutApi::class)
private class AssetsSheetFlowRowContent(
    private val onImportBase: () -> Unit,
    private val onImportLayers: () -> Unit,
    private val onImportConfig: () -> Unit,
    private val onExportConfig: () -> Unit
) {
    /**
     * Chips appear in this order. Each click only calls its own callback, with no arguments.
     */
    @Composable
    operator fun FlowRowScope.invoke() {
        ActionChip(
            label = "导入底图",
            icon = PainterProviderBase.painter(),
            onClick = onImportBase
        )
        ActionChip(
            label = "导入图层",
            icon = PainterProviderLayers.painter(),
            onClick = onImportLayers
        )
        ActionChip(
            label = "导入源文件",
            icon = PainterProviderImportConfig.painter(),
            onClick = onImportConfig
        )
        ActionChip(
            label = "导出源文件",
            icon = PainterProviderExportConfig.painter(),
            onClick = onExportConfig
        )
    }
}
