/*
 * Supplies two import chips for a flow row. The base-image chip runs the pickBase lambda directly.
 * The source-file chip only sets showSourceImportDialog to true, so showing the dialog is left to
 * whatever code reads that state.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Image

@OptIn(ExperimentalLayoutApi::class)
internal class FlowRowChipsContent(
    private val pickBase: () -> Unit,
    private val showSourceImportDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        ActionChip(label = "导入底图", icon = Icons.Outlined.Image, onClick = pickBase)
        ActionChip(
            label = "导入 .xiaotu 源文件",
            icon = Icons.Outlined.FileOpen,
            onClick = { showImportDialog(showSourceImportDialog) },
        )
    }

    private companion object {
        /**
         * The state is passed in as a parameter because the companion object cannot reach the
         * instance's fields.
         */
        fun showImportDialog(showSourceImportDialog: MutableState<Boolean>) {
            showSourceImportDialog.value = true
        }
    }
}
