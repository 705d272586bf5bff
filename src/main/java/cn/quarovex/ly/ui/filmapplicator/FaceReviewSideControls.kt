/*
 * Two small Compose chips for the face review side controls: a fixed 60×24 dp action chip that
 * dims its border and label and stops taking clicks when disabled, and a 20 dp square mini chip
 * that is always clickable with a fixed border. Both draw white text at 8 sp inside a rounded
 * outline. Callers pass the click handler and may add layout modifiers, which are applied before
 * the chip's own size, clip, background and border.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SideActionChip(
    text: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(8.dp)
    val accent = Color.White
    // Clip comes before background, border and clickable, so the fill, the outline and the click
    // ripple all follow the rounded shape; with enabled false, clickable ignores taps entirely.
    Box(
        modifier = modifier
            .width(60.dp)
            .height(24.dp)
            .clip(shape)
            .background(Color.DarkGray)
            .border(1.dp, accent.copy(alpha = if (enabled) 0.85f else 0.25f), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label fades to 0.28 alpha when disabled, slightly stronger than the 0.25 border, so
        // the text stays legible.
        Text(
            text = text,
            color = if (enabled) accent else accent.copy(alpha = 0.28f),
            fontSize = 8.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun SideMiniChip(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(6.dp)
    val accent = Color.White
    Box(
        modifier = modifier
            .size(20.dp)
            .clip(shape)
            .border(1.dp, accent.copy(alpha = 0.60f), shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = accent,
            fontSize = 8.sp
        )
    }
}
