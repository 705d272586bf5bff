package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import icons.ImportBaseImageIcon
import icons.ImportSourceFileIcon

/**
 * Import chips. Unlike the sheet actions, these leave the active sheet untouched.
 */
internal class FlowRowChipsContent(
    private val pickBase: () -> Unit,
    private val showSourceImportDialogDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        ActionChip(title = "导入底图", icon = ImportBaseImageIcon, onClick = pickBase)
        ActionChip(
            title = "导入源文件",
            icon = ImportSourceFileIcon,
            onClick = { showImportDialog(showSourceImportDialogDelegate) },
        )
    }

    private companion object {
        /**
         * Only sets the flag to true. Hiding the dialog is left to whoever owns the state.
         */
        fun showImportDialog(showSourceImportDialog: MutableState<Boolean>) {
            showSourceImportDialog.value = true
        }
    }
}
