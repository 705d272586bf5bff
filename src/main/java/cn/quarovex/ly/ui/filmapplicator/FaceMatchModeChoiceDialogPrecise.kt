/*
 * Renders an outlined choice button that passes FilmFaceMatchMode.PRECISE to the caller's onSelect
 * callback when tapped. It shows a short title above a one-line description.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun FaceMatchModeChoiceDialogPrecise(onSelect: (FilmFaceMatchMode) -> Unit) {
    OutlinedButton(onClick = { onSelect(FilmFaceMatchMode.PRECISE) }) {
        // fillMaxWidth lets the text column span the button's content width, so both lines share
        // one start edge.
        Column(Modifier.fillMaxWidth()) {
            Text("精准")
            Spacer(Modifier.height(2.dp))
            Text("仅匹配最接近脸，更省计算且更快定位单脸")
        }
    }
}
