/*
 * Picks the result files to save, writes them to the library on the IO dispatcher, then stores the
 * returned list and raises the show flag. A busy flag brackets the work, and any exception is
 * shown in a snackbar rather than thrown.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveToResourceLibrary(
    snackbarHostState: SnackbarHostState,
    resourceFileWorking: androidx.compose.runtime.MutableState<Boolean>,
    state: androidx.compose.runtime.State<FilmApplicatorState>,
    context: Context,
    pendingResultLibraryFiles: androidx.compose.runtime.MutableState<List<FilmResultFile>>,
    showSaveToResource: androidx.compose.runtime.MutableState<Boolean>
) {
    resourceFileWorking.value = true
    try {
        // Sorting keeps the files in list order, and out-of-range indices are dropped: [2,0,9]
        // with three files gives files 0 and 2. With no selection, every file is saved.
        val files = if (state.value.selectedIndices.isNotEmpty()) {
            state.value.selectedIndices.sorted().mapNotNull { index -> state.value.resultFiles.getOrNull(index) }
        } else {
            state.value.resultFiles
        }
        val saved = withContext(Dispatchers.IO) {
            saveResultFilesToLibrary(files, context)
        }
        pendingResultLibraryFiles.value = saved
        showSaveToResource.value = true
    } catch (error: Exception) {
        snackbarHostState.showSnackbar("准备保存到资源库失败: ${error.message}")
    } finally {
        // Because this runs in finally, the busy flag resets after success and after failure
        // alike.
        resourceFileWorking.value = false
    }
}
