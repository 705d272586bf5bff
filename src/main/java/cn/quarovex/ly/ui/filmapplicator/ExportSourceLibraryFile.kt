package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import fileexport.PendingLibraryFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportSourceLibraryFile(
    snackbarHostState: SnackbarHostState,
    vm: FilmApplicatorViewModel,
    sourceFileWorking: MutableState<Boolean>,
    pendingSourceLibraryFile: MutableState<PendingLibraryFile?>,
) {
    // Set before the work and cleared in finally, so the busy flag resets on success and failure
    // alike.
    sourceFileWorking.value = true
    try {
        // Building runs on Dispatchers.Default; any Exception shows a snackbar and leaves the
        // pending file unchanged.
        val export = withContext(Dispatchers.Default) {
            vm.buildSourceExport()
        }
        pendingSourceLibraryFile.value =
            PendingLibraryFile(
                fileName = export.fileName,
                bytes = export.bytes,
                mimeType = export.mimeType,
            )
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("导出贴膜机配置失败: ${e.message}")
    } finally {
        sourceFileWorking.value = false
    }
}
