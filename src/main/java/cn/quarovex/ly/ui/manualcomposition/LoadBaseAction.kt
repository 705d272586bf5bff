/*
 * Decodes a picked image as the new base bitmap and stores it in the view model's state. Failures
 * are reported as an error message in the state instead of being thrown.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import android.net.Uri
import cn.quarovex.ly.util.AppUtils
import cn.quarovex.ly.util.MediaExport

internal class LoadBaseAction(
    private val context: Context,
    private val uri: Uri,
    private val model: ManualCompositionViewModel,
) {
    fun run() {
        try {
            val bitmap = MediaExport.decodeBitmap(context, uri, 4096)
            // On a null decode, the previous base and results stay untouched and only the error is
            // set.
            if (bitmap == null) {
                model._state.value = model.state.value.copy(error = "无法加载底图")
                return
            }
            // Existing layers are kept. Only the base and the results, which no longer match it,
            // are replaced.
            model._state.value = model.state.value.copy(
                baseBitmap = bitmap,
                error = null,
                results = emptyList(),
            )
        } catch (error: Exception) {
            // The exception is logged and also turned into an error message for the state.
            AppUtils.logError("manual_composition", "加载底图失败", null, error)
            model._state.value = model.state.value.copy(error = AppUtils.errorMessage("加载底图失败", error))
        }
    }
}
