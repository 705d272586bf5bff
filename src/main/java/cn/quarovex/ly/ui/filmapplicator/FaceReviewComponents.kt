/*
 * Renders a small pill badge that sums up one avatar's face review state, with white text on a
 * state colour; a null review draws nothing.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import theme.TextColorDefaults

@Composable
fun AvatarFaceReviewBadge(review: AvatarFaceReview?, modifier: Modifier = Modifier) {
    if (review == null) {
        return
    }
    // The branches are tested in order: loading, NO_FACE, confirmed, DETECTED, FAILED, else "未检"
    // (unchecked). So a loading review always reads "检测中"; a confirmed review whose status is
    // NO_FACE still reads "无脸"; a confirmed DETECTED one reads "已确认".
    val (label, labelColor) = when {
        review.loading -> "检测中" to Color(0xFFB7791F)
        review.status == FaceReviewStatus.NO_FACE -> "无脸" to Color(0xFF4B5563)
        review.confirmed -> "已确认" to TextColorDefaults.accentColor()
        review.status == FaceReviewStatus.DETECTED -> "已检测" to Color(0xFF1D4ED8)
        review.status == FaceReviewStatus.FAILED -> "失败" to MaterialTheme.colorScheme.error
        else -> "未检" to Color.Black.copy(alpha = 0.55f)
    }
    // The 999 dp radius exceeds half of any badge height, so the clip gives fully rounded ends.
    // The background comes after the clip, so its rectangle is trimmed to that pill.
    Text(
        label,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(labelColor, RectangleShape)
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = Color.White,
        style = MaterialTheme.typography.labelSmall,
    )
}
