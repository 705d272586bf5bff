/*
 * Draws the manual composition screen as a callable composable object that holds the view model
 * and the hoisted Compose state holders it reads and writes. Invoking it checks whether a base
 * bitmap exists: without one it shows the top bar, the import chips and a hint; with one it stacks
 * a gradient backdrop, the composition canvas, the top bar and the bottom dock in one Box. Most
 * callbacks forward to the view model, while sheet choice, rename text, zip export requests and
 * the viewport version go through the shared MutableState holders so the caller can react. The
 * snackbar host and progress text are drawn above the content in both branches.
 */
package cn.quarovex.ly.ui.manualcomposition

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import components.ImportHint
import components.ProgressText
import components.TopBar
import export.ExportMode
import export.ZipExportRequest

/** Content of the manual composition screen drawn inside its app background. */
internal class ManualCompositionScreenBackground(
    private val vm: ManualCompositionViewModel,
    private val renameText: MutableState<String>,
    private val state: State<ManualCompositionState>,
    private val onBack: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val resetViewportVersion: MutableState<Int>,
    private val pickBase: () -> Unit,
    private val showSourceImportDialog: MutableState<Boolean>,
    private val activeSheet: MutableState<ManualCompositionSheet?>,
    private val context: Context,
    private val zipExportRequest: MutableState<ZipExportRequest?>
) {
    // A new version tells the canvas to reset its viewport.
    private fun resetViewport() {
        // Delegates to the shared helper with the same version holder that the canvas reads as
        // viewportKey and that the dock's ResetViewportAction receives, so every reset path
        // changes one counter.
        resetViewport(resetViewportVersion)
    }

    /**
     * The opt-in is required because FlowRow belongs to the experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke() {
        // Children of this Box stack in declaration order, so later ones draw above earlier ones;
        // the status bar padding applies to all of them, the snackbar and progress text included.
        Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Reading state.value here subscribes this composable, so importing or clearing the
            // base bitmap recomposes into the other branch.
            if (state.value.baseBitmap == null) {
                Column(modifier = Modifier.fillMaxSize()) {
                    // This reset matches the one in the canvas branch: defaults are restored in
                    // the view model and the viewport version changes.
                    TopBar(
                        title = "手工出图",
                        onBack = onBack,
                        onReset = {
                            vm.resetToDefaults()
                            resetViewport()
                        }
                    )
                    Column(
                        modifier = Modifier.fillMaxSize().padding(16.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The chips object is built from the pick callback and the import
                            // dialog flag, then invoked with this FlowRow scope as its receiver.
                            FlowRowChipsContent(pickBase, showSourceImportDialog)(this)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // Tapping the hint is another way to call pickBase.
                        ImportHint(
                            title = "开始全屏画布编辑",
                            message = "导入底图后，画布会全屏显示；双指缩放、丝滑平移、多图层编辑都在主画布里完成。",
                            onClick = pickBase
                        )
                    }
                }
            } else {
                // Declared first, this backdrop fills the screen beneath the canvas, the top bar
                // and the dock.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFFF8F4EC),
                                    Color(0xFFF3EDE2),
                                    Color(0xFFECE4D8)
                                )
                            )
                        )
                )
                // Changing viewportKey is what makes the canvas reset its viewport. The drag
                // handler ignores its first argument and moves the selected layer by the delta, so
                // drags always act on the current selection. Opening adjust copies the selected
                // layer's name, or an empty string when none is selected, into renameText before
                // showing the ADJUST sheet.
                CompositionCanvas(
                    state = state.value,
                    viewportKey = resetViewportVersion.value,
                    topPadding = 58.dp,
                    bottomPadding = 178.dp,
                    onSelectLayer = SelectLayer(vm),
                    onClearSelection = vm::clearLayerSelection,
                    onToggleSelectLayer = ToggleLayerSelection(vm),
                    onOpenAdjust = {
                        renameText.value = state.value.selectedLayer?.name.orEmpty()
                        activeSheet.value = ManualCompositionSheet.ADJUST
                    },
                    onDragLayer = { _, delta -> vm.moveSelectedLayerBy(delta.x, delta.y) },
                    onCommitLayerScale = vm::setSelectedLayerScaleExact,
                    onCommitLayerRotation = vm::setSelectedLayerRotationExact,
                )
                // Declared after the canvas, this top bar draws over it.
                TopBar(
                    title = "手工出图",
                    onBack = onBack,
                    onReset = {
                        vm.resetToDefaults()
                        resetViewport()
                    }
                )
                // The mode change calls ExportMode.valueOf on the string, which throws
                // IllegalArgumentException if no constant has that name.
                BottomWorkspaceDock(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    state = state.value,
                    onOpenAssets = { activeSheet.value = ManualCompositionSheet.ASSETS },
                    onOpenLayers = { activeSheet.value = ManualCompositionSheet.LAYERS },
                    onOpenAdjust = {
                        renameText.value = state.value.selectedLayer?.name.orEmpty()
                        activeSheet.value = ManualCompositionSheet.ADJUST
                    },
                    onOpenQuick = { activeSheet.value = ManualCompositionSheet.QUICK },
                    onPreview = { vm.setPreviewIndex(0) },
                    onUndo = vm::undo,
                    onRedo = vm::redo,
                    onClearSelection = vm::clearLayerSelection,
                    onModeChange = { ExportModeReference(vm)(ExportMode.valueOf(it)) },
                    onExportPrefixChange = ExportPrefixReference(vm),
                    onDismissResults = vm::clearResults,
                    onSave = { vm.save(context) },
                    onShare = { vm.share(context) },
                    onShareAsZip = { defaultName: String ->
                        zipExportRequest.value = ZipExportRequest(defaultName, state.value.exportPrefix) { result ->
                            vm.setExportPrefix(result.exportPrefix)
                            // Both zip paths store a request whose callback writes the chosen
                            // prefix back to the view model first, then shares using the chosen
                            // file name, and finally sets the holder back to null so the request
                            // is no longer pending.
                            vm.shareAsZip(context, result.fileName)
                            zipExportRequest.value = null
                        }
                    },
                    onZipExport = { request ->
                        zipExportRequest.value = ZipExportRequest(request.defaultName, state.value.exportPrefix) { result ->
                            vm.setExportPrefix(result.exportPrefix)
                            // Same order as the share path, but saves to storage under the chosen
                            // file name.
                            vm.save(context, result.fileName)
                            zipExportRequest.value = null
                        }
                    },
                    onGenerate = vm::generate,
                    onClearBase = vm::clearBase,
                    onResetViewport = ResetViewportAction(resetViewportVersion),
                )
            }
            // Declared after both branches, so snackbars appear above the canvas and dock, at the
            // top center with 16 dp insets.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp)
            )
            // Declared last, so the progress message draws over everything while state.processing
            // is set.
            ProgressText(state.value.processing, "正在生成手工出图…")
        }
    }
}
