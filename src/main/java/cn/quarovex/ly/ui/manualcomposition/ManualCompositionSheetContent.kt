/*
 * Fills the bottom-sheet body for the ManualCompositionSheet value the instance was built with,
 * turning sheet callbacks into view model calls or writes to MutableState holders supplied by the
 * caller. The assets sheet clears activeSheet before it starts a picker or raises an import or
 * export dialog flag. Layer rows select their layer before running an operation that works on the
 * selection. The layer sheet fills renameText when it opens the adjust sheet, which then shows and
 * edits that same text, and a spacer follows every sheet.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * sheet is fixed for the instance's lifetime, so each sheet kind needs its own instance; the
 * MutableState fields are written here but held by the caller.
 */
internal class ManualCompositionSheetContent(
    private val sheet: ManualCompositionSheet,
    private val pickBase: () -> Unit,
    private val pickLayers: () -> Unit,
    private val vm: ManualCompositionViewModel,
    private val activeSheet: MutableState<ManualCompositionSheet?>,
    private val showSourceImportDialog: MutableState<Boolean>,
    private val showSourceExportDialog: MutableState<Boolean>,
    private val state: State<ManualCompositionState>,
    private val renameText: MutableState<String>,
    private val resetViewportVersion: MutableState<Int>,
) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        when (sheet) {
            // Every assets action first sets activeSheet to null, so starting a picker or opening
            // a dialog also dismisses this sheet.
            ManualCompositionSheet.ASSETS -> AssetsSheet(
                onImportBase = { closeSheetAndPickBase() },
                onImportLayers = { closeSheetAndPickLayers() },
                onImportConfig = { openImportDialog() },
                onExportConfig = { openExportDialog() },
            )
            ManualCompositionSheet.LAYERS -> {
                // Reading state.value during composition makes this sheet recompose when
                // the state changes.
                val uiState = state.value
                // Selection and multi-select toggles use callback objects, and every other row
                // action goes through a companion helper that selects the row's layer first. The
                // rename lookup reads state.value at click time rather than the composed uiState,
                // and it leaves the field blank when no layer has that id.
                LayerSheet(
                    state = uiState,
                    onSelect = SelectLayer(vm),
                    onToggleSelect = ToggleLayerSelection(vm),
                    // Selects the layer, pre-fills the rename text with its current name and opens the adjust sheet
                    onOpenAdjust = { id ->
                        vm.selectLayer(id)
                        renameText.value = state.value.layers.firstOrNull { it.id == id }?.name.orEmpty()
                        activeSheet.value = ManualCompositionSheet.ADJUST
                    },
                    onMoveTop = { id -> selectAndMoveLayerToTop(vm, id) },
                    onMoveBottom = { id -> selectAndMoveLayerToBottom(vm, id) },
                    onMoveUp = { id -> selectAndMoveLayerUp(vm, id) },
                    onMoveDown = { id -> selectAndMoveLayerDown(vm, id) },
                    onToggleVisible = { id -> selectAndToggleLayerVisibility(vm, id) },
                    onToggleLocked = { id -> selectAndToggleLayerLock(vm, id) },
                    onDuplicate = { id -> selectAndDuplicateLayer(vm, id) },
                    onDelete = { id -> selectAndRemoveLayer(vm, id) },
                )
            }
            ManualCompositionSheet.ADJUST -> {
                val uiState = state.value
                // None of these callbacks carries a layer id, so the layer they affect depends on
                // the view model's own state, which onOpenAdjust updated through selectLayer
                // before switching to this sheet. renameText.value is read during composition, so
                // each keystroke that renameLayer writes back recomposes the field.
                AdjustSheet(
                    selectedLayer = uiState.selectedLayer,
                    renameText = renameText.value,
                    onRenameChange = { value -> renameLayer(vm, renameText, value) },
                    onBlendSelect = SelectedLayerBlendModeSetter(vm),
                    onOpacityChange = SelectedLayerOpacitySetter(vm),
                    onScaleChange = SelectedLayerScaleSetter(vm),
                    onRotationChange = SelectedLayerRotationSetter(vm),
                    onOffsetXChange = SetSelectedLayerOffsetX(vm),
                    onOffsetYChange = SetSelectedLayerOffsetY(vm),
                    onPosterizeChange = vm::updateSelectedLayerPosterize,
                )
            }
            // Apart from onResetViewport, every action is a callback object or method reference
            // bound to the view model, and none takes a layer id or calls selectLayer. Each reset
            // press takes resetViewportVersion from n to n+1.
            ManualCompositionSheet.QUICK -> {
                // selectedCount is the number of selected ids, not of all layers. Reset only bumps a
                // counter, so each press yields a new value even when nothing else changed.
                QuickActionsSheet(
                    selectedLayer = state.value.selectedLayer,
                    selectedCount = state.value.selectedLayerIds.size,
                    onCenter = CenterSelectedLayer(vm),
                    onFitWidth = FitSelectedLayerWidth(vm),
                    onFitHeight = FitSelectedLayerHeight(vm),
                    onFitContain = FitSelectedLayerContain(vm),
                    onAlignLeft = AlignSelectedLeft(vm),
                    onAlignHCenter = AlignSelectedHorizontalCenter(vm),
                    onAlignRight = AlignSelectedRight(vm),
                    onAlignTop = AlignSelectedTop(vm),
                    onAlignVCenter = AlignSelectedVerticalCenter(vm),
                    onAlignBottom = AlignSelectedBottom(vm),
                    onDistributeH = DistributeSelectedHorizontally(vm),
                    onDistributeV = DistributeSelectedVertically(vm),
                    onResetTransform = ResetSelectedLayerTransform(vm),
                    onMoveTop = MoveSelectedLayerToTop(vm),
                    onMoveBottom = MoveSelectedLayerToBottom(vm),
                    onDuplicate = DuplicateSelectedLayer(vm),
                    onDelete = RemoveSelectedLayer(vm),
                    onToggleVisible = ToggleSelectedLayerVisible(vm),
                    onToggleLocked = ToggleSelectedLayerLocked(vm),
                    onResetViewport = { resetViewportVersion.value += 1 },
                    onFlipHorizontal = vm::flipSelectedLayerHorizontal,
                    onFlipVertical = vm::flipSelectedLayerVertical,
                    onCenterHorizontally = vm::centerSelectedLayerHorizontally,
                    onCenterVertically = vm::centerSelectedLayerVertically,
                    onNormalizeScale = vm::normalizeSelectedLayerScale,
                    onMinScale = vm::minimumSelectedLayerScale,
                    onMaxScale = vm::maximumSelectedLayerScale,
                    onMinOpacity = vm::minimumSelectedLayerOpacity,
                    onMaxOpacity = vm::maximumSelectedLayerOpacity,
                    onClearRotation = vm::clearSelectedLayerRotation,
                    onPosterizeOff = vm::clearSelectedLayerPosterize,
                    onPosterizeLow = vm::posterizeSelectedLayerLow,
                    onPosterizeMedium = vm::posterizeSelectedLayerMedium,
                )
            }
        }
        // A zero-size Spacer with 16dp padding on every side still takes 32dp of height in the
        // sheet's column, so it leaves room below whichever sheet was drawn.
        Spacer(Modifier.padding(16.dp))
    }

    /**
     * activeSheet is cleared before pickBase is invoked, so the sheet is already dismissed even if
     * pickBase throws.
     */
    private fun closeSheetAndPickBase() {
        activeSheet.value = null
        pickBase()
    }

    /**
     * Same order as closeSheetAndPickBase, but launches the pickLayers lambda instead.
     */
    private fun closeSheetAndPickLayers() {
        activeSheet.value = null
        pickLayers()
    }

    /**
     * Only writes state: in one click the sheet closes and showSourceImportDialog turns true, with
     * no view model call.
     */
    private fun openImportDialog() {
        activeSheet.value = null
        showSourceImportDialog.value = true
    }

    /**
     * Mirrors openImportDialog for the export flag, with both writes made in the same click
     * handler.
     */
    private fun openExportDialog() {
        activeSheet.value = null
        showSourceExportDialog.value = true
    }

    /**
     * Each helper runs selectLayer(id) before an action on the selected layer, so a row button can
     * reuse the view model's selection-based operations, and nothing here restores the earlier
     * selection. For example, tapping delete on row B while A is selected calls selectLayer with
     * B's id, then removeSelectedLayer.
     */
    private companion object {
        fun selectAndMoveLayerDown(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.moveSelectedLayerDown()
        }

        fun selectAndRemoveLayer(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.removeSelectedLayer()
        }

        fun selectAndMoveLayerUp(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.moveSelectedLayerUp()
        }

        fun selectAndMoveLayerToBottom(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.moveSelectedLayerToBottom()
        }

        fun selectAndMoveLayerToTop(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.moveSelectedLayerToTop()
        }

        fun selectAndDuplicateLayer(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.duplicateSelectedLayer()
        }

        fun selectAndToggleLayerLock(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.toggleSelectedLayerLocked()
        }

        fun selectAndToggleLayerVisibility(vm: ManualCompositionViewModel, id: String) {
            vm.selectLayer(id)
            vm.toggleSelectedLayerVisible()
        }

        /**
         * renameText is written first and always, so the field keeps exactly what was typed
         * whatever renameSelectedLayer stores.
         */
        fun renameLayer(vm: ManualCompositionViewModel, renameText: MutableState<String>, value: String) {
            renameText.value = value
            vm.renameSelectedLayer(value)
        }
    }
}
