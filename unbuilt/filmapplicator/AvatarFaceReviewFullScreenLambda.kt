/*
 * Renders the full-screen face-protection review screen for one avatar image as a single Compose
 * column. Every input arrives as a constructor property, and invoke() reads two shared
 * MutableStates, interactionMode and brushPercent. The mode buttons and the brush slider write
 * those states directly, so the editor canvas and the hint texts recompose with the new values.
 * Every other action (dismiss, paging, undo, clear, mark no-face, redetect, confirm) is forwarded
 * to a caller-supplied lambda, and strokes finished on the canvas leave through onCommitStroke.
 * The review, which may be null, decides the hint texts, the error colouring and which buttons are
 * enabled.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import theme.HintTextColor

/**
 * Content of the full-screen avatar face review dialog: navigation and mode buttons,
 * the editor canvas, hints, the brush slider and the review actions.
 */
internal class AvatarFaceReviewFullScreenLambda(
    val avatar: FilmImage,
    val editorBitmap: Bitmap?,
    val manualPoints: List<ManualFaceProtectPoint>,
    val onCommitStroke: (List<ManualFaceProtectPoint>) -> Unit,
    val review: AvatarFaceReview?,
    val brushPercent: MutableState<Int>,
    val onDismiss: () -> Unit,
    val onPrevious: () -> Unit,
    val hasPrevious: Boolean,
    val onNext: () -> Unit,
    val hasNext: Boolean,
    val interactionMode: MutableState<EditorInteractionMode>,
    val onUndoManual: () -> Unit,
    val onClearManual: () -> Unit,
    val onMarkNoFace: () -> Unit,
    val onRedetect: () -> Unit,
    val onConfirm: () -> Unit,
) {
    /**
     * Lays the screen out top to bottom: paging row, mode row, canvas, four hint lines, brush
     * slider, undo/clear row, then the review actions. Only the canvas has a weight, so it takes
     * whatever height the fixed-height rows leave inside the padded, system-bar-safe column.
     */
    @Composable
    operator fun invoke() {
        // The mode is read once per composition, so the three selected flags, the canvas mode and
        // the mode hint always agree. Reading .value inside a composable also makes this block
        // recompose when a mode button writes the state.
        val mode = interactionMode.value
        Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(16.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each button in a row gets weight(1f), so the three share the width equally.
                    // Previous and next are disabled through hasPrevious and hasNext, so the
                    // paging lambdas are only reached when a neighbour exists.
                    CompactOutlinedActionButton(
                        text = "关闭",
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                    CompactOutlinedActionButton(
                        text = "上一张",
                        onClick = onPrevious,
                        modifier = Modifier.weight(1f),
                        enabled = hasPrevious,
                    ) {
                        Icon(Icons.Default.KeyboardArrowLeft, contentDescription = null)
                    }
                    CompactOutlinedActionButton(
                        text = "下一张",
                        onClick = onNext,
                        modifier = Modifier.weight(1f),
                        enabled = hasNext,
                    ) {
                        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Mode buttons assign interactionMode directly instead of calling back to the
                    // caller. Their selected flag compares against the mode read above, so exactly
                    // one of the three is highlighted.
                    CompactOutlinedActionButton(
                        text = "添加保护",
                        onClick = { interactionMode.value = EditorInteractionMode.ADD },
                        modifier = Modifier.weight(1f),
                        selected = mode == EditorInteractionMode.ADD,
                    ) {
                        Icon(Icons.Default.Add, contentDescription = null)
                    }
                    CompactOutlinedActionButton(
                        text = "橡皮擦",
                        onClick = { interactionMode.value = EditorInteractionMode.ERASE },
                        modifier = Modifier.weight(1f),
                        selected = mode == EditorInteractionMode.ERASE,
                    ) {
                        Icon(Icons.Default.Clear, contentDescription = null)
                    }
                    CompactOutlinedActionButton(
                        text = "缩放移动",
                        onClick = { interactionMode.value = EditorInteractionMode.NAVIGATE },
                        modifier = Modifier.weight(1f),
                        selected = mode == EditorInteractionMode.NAVIGATE,
                    ) {
                        Icon(Icons.Default.Search, contentDescription = null)
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
            // The canvas gets the brush size and mode as plain values taken from the states, so it
            // redraws when either state changes. Finished strokes go straight to the caller's
            // onCommitStroke, and the redrawn points come back in through manualPoints.
            FaceReviewEditorCanvas(
                avatarId = avatar.id,
                editorBitmap = editorBitmap,
                manualPoints = manualPoints,
                brushPercent = brushPercent.value,
                interactionMode = mode,
                modifier = Modifier.fillMaxWidth().weight(1f),
                onCommitStroke = onCommitStroke,
            )
            Spacer(Modifier.height(8.dp))
            // Only whether a preview bitmap exists matters here; the bitmap itself is not used. A
            // null review or a null previewBitmap both fall through to the instruction to paint
            // the face area.
            Text(
                text = review?.previewBitmap?.let { "绿色半透明遮罩就是当前生效的保护范围，你可以直接在这张图上继续微调。" } ?: "在头像上直接涂抹需要保护的脸部区域",
                color = HintTextColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(4.dp))
            // The message is chosen in three cases: a null review or null message shows the
            // preparing text, a blank message shows the default explanation of the green area, and
            // anything else is shown verbatim. The error colour is used only for FAILED; a null
            // review compares unequal and keeps the normal colour.
            Text(
                text = review?.message?.let { if (it.isBlank()) "绿色半透明区域是当前生效的人脸保护范围。" else it } ?: "正在准备检测结果…",
                color = if (review?.status == FaceReviewStatus.FAILED) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "手动编辑会在机器识别结果上继续增减保护区域，橡皮擦可做微调修复。",
                color = HintTextColor,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(4.dp))
            // The when is used as an expression with no else branch, so it must cover every
            // EditorInteractionMode value. Adding a new mode therefore fails to compile until it
            // gets a hint here.
            Text(
                text = when (mode) {
                    EditorInteractionMode.ADD -> "当前是添加保护：单指补画需要保护的区域。若要放大、缩小或移动图片，请先点上方“缩放移动”。"
                    EditorInteractionMode.ERASE -> "当前是橡皮擦：单指擦除多余的保护区域，适合边缘微调修复。"
                    EditorInteractionMode.NAVIGATE -> "当前是缩放移动模式：双指可放大缩小，单指或双指都可以移动图片位置。"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The slider's callback clamps before storing, so a reported 1 is stored as 2 and 25
            // as 20. The canvas above receives the clamped value on the next recomposition.
            Spacer(Modifier.height(6.dp))
            // Brush size is kept between 2 and 20 percent
            FaceReviewBrushSlider(brushPercent.value) { brushPercent.value = it.coerceIn(2, 20) }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Undo and clear are never disabled, even when manualPoints is empty. Whether
                // either does anything is left to the caller's lambdas.
                CompactOutlinedActionButton(
                    text = "撤销",
                    onClick = onUndoManual,
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Default.ArrowBack, contentDescription = null)
                }
                CompactOutlinedActionButton(
                    text = "清空",
                    onClick = onClearManual,
                    modifier = Modifier.weight(1f),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // This is true only when a review exists and reports loading. A null review counts
                // as not loading, so mark-no-face and redetect stay enabled before any review
                // arrives.
                val loading = review?.loading == true

                // The selected state mirrors the review's NO_FACE status rather than local state.
                // Pressing the button only calls onMarkNoFace, and the highlight appears once the
                // caller supplies an updated review.
                CompactOutlinedActionButton(
                    text = "标记无脸",
                    onClick = onMarkNoFace,
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                    selected = review?.status == FaceReviewStatus.NO_FACE,
                ) {
                    Icon(Icons.Default.Face, contentDescription = null)
                }
                // While loading, the label switches to the in-progress text and the button is
                // disabled, so a second detection cannot be started from here.
                CompactOutlinedActionButton(
                    text = if (loading) "检测中" else "重检",
                    onClick = onRedetect,
                    modifier = Modifier.weight(1f),
                    enabled = !loading,
                ) {
                    Icon(Icons.Default.Refresh, contentDescription = null)
                }

                // Any one of the four conditions is enough. For example, a FAILED review with
                // three manual points allows confirming, and so does an earlier confirmation. A
                // null review with no manual points does not.
                val canConfirm = review?.status == FaceReviewStatus.DETECTED ||
                    review?.status == FaceReviewStatus.NO_FACE ||
                    review?.confirmed == true ||
                    manualPoints.isNotEmpty()

                // The primary button style sets confirm apart from the outlined buttons. Its
                // enabled state comes only from canConfirm and ignores loading.
                CompactPrimaryActionButton(
                    text = "确认并继续",
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                    enabled = canConfirm,
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
            }
        }
    }
}
