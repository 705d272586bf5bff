/*
 * Builds the view model's source export on a background dispatcher and publishes it as pending
 * SourceFileOptions for the caller to save. A working flag is raised before the build and lowered
 * afterwards, and any failure is shown in a snackbar with its message.
 */
package cn.quarovex.ly.ui.previewmachine

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import export.SourceFileOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportPreviewSource(
    snackbarHostState: SnackbarHostState,
    sourceFileWorking: MutableState<Boolean>,
    viewModel: PreviewMachineViewModel,
    pendingSourceLibraryFile: MutableState<SourceFileOptions?>,
) {
    sourceFileWorking.value = true

    try {
        // Dispatchers.Default keeps the byte building off the calling thread.
        val export = withContext(Dispatchers.Default) {
            viewModel.buildSourceExport()
        }
        pendingSourceLibraryFile.value = SourceFileOptions(
            fileName = export.fileName,
            bytes = export.bytes,
            mimeType = export.mimeType,
        )
    } catch (error: Exception) {
        snackbarHostState.showSnackbar("导出预览机配置失败: ${error.message}")
    } finally {
        // Runs after success, failure or cancellation, so the flag never stays set.
        sourceFileWorking.value = false
    }
}
