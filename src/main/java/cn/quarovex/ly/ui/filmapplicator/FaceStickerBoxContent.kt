/*
 * Lays out the face-sticker editor as a canvas plus a controls panel, and wires the controls to
 * shared draft and history state. Callbacks write to the draft, image and advanced-toggle states
 * passed in as MutableState, and move drafts between the undo and redo lists. A box at least as
 * tall as it is wide stacks the canvas above the controls; a wider box puts them side by side.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FaceStickerBoxContent(
    managedImageState: MutableState<FilmImage?>,
    draftState: MutableState<StickerDraft>,
    showAdvancedState: MutableState<Boolean>,
    onlyThisFaceDraft: Boolean,
    undoStack: SnapshotStateList<StickerDraft>,
    redoStack: SnapshotStateList<StickerDraft>,
    activeSettings: FilmFaceStickerSettings,
    effectiveBounds: RectF,
    isLoadingManagedImage: Boolean,
    onPickFace: () -> Unit,
    onChangeSettings: (FilmFaceStickerSettings) -> Unit,
    checkpoint: () -> Unit,
    canvasContent: @Composable (Modifier) -> Unit,
    vm: FilmApplicatorViewModel,
    context: Context,
    boxScope: BoxWithConstraintsScope
) {
    var managedImage by managedImageState
    var draft by draftState
    var showAdvanced by showAdvancedState
    // A square box counts as compact, since equality takes the column branch.
    val compactLayout = boxScope.maxWidth <= boxScope.maxHeight
    // For example, a 800dp tall box caps the controls at 384dp.
    val controlsMaxHeight = boxScope.maxHeight * 0.48f
    val controlsContent = @Composable { modifier: Modifier ->
        val onDiscard = {
            vm.discardFaceStickerDraft(context, managedImage)
            managedImage = null
            draft = draft.copy(overrides = emptyMap(), bounds = null)
            undoStack.clear()
            redoStack.clear()
        }
        // Expects a non-empty undo stack, because removeAt(lastIndex) on an empty list throws;
        // FaceStickerControls gets undoStack.isNotEmpty() for this.
        val onUndo = remember {
            {
                // The current draft goes onto redo before it is replaced, so redo can restore it.
                redoStack.add(draft)
                draft = undoStack.removeAt(undoStack.lastIndex)
            }
        }
        val onRedo = remember {
            {
                // Mirrors undo: the current draft is saved on the undo stack first.
                undoStack.add(draft)
                draft = redoStack.removeAt(redoStack.lastIndex)
            }
        }
        val onSetAdvanced = remember {
            { value: Boolean ->
                showAdvanced = value
            }
        }
        val onChangeBounds = remember {
            { bounds: FilmStickerContentBounds? ->
                checkpoint()
                draft = draft.copy(bounds = bounds?.sanitized())
            }
        }
        FaceStickerControls(
            modifier,
            managedImage,
            draft,
            activeSettings,
            effectiveBounds,
            isLoadingManagedImage,
            onlyThisFaceDraft,
            showAdvanced,
            undoStack.isNotEmpty(),
            redoStack.isNotEmpty(),
            onPickFace,
            onDiscard,
            onUndo,
            onRedo,
            onChangeSettings,
            onSetAdvanced,
            onChangeBounds
        )
    }
    // Portrait boxes stack the canvas above height-limited controls; wide boxes put them side by side.
    if (compactLayout) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Weight 1 gives the canvas whatever height the capped controls leave.
            canvasContent(Modifier.weight(1f))
            controlsContent(Modifier.fillMaxWidth().heightIn(max = controlsMaxHeight))
        }
    } else {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            canvasContent(Modifier.weight(1f))
            // Equal weights split the width evenly between canvas and controls.
            controlsContent(Modifier.weight(1f))
        }
    }
}
