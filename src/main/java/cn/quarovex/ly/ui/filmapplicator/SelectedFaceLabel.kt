/*
 * Renders the selected face's one-based position among all placements, inside a row.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SelectedFaceLabel(
    private val placements: List<FilmFaceStickerPlacement>,
    private val selectedFace: MutableState<Int>
) {
    @Composable
    operator fun RowScope.invoke() {
        // selectedFace is zero-based, so index 0 of 3 placements shows 1/3.
        Text(text = "人脸 ${selectedFace.value + 1}/${placements.size}")
    }
}
