/*
 * Renders a filled choice button that passes FilmFaceMatchMode.RANGE to the caller's onSelect
 * callback when tapped. Its title and description sit in a full-width column with a small fixed
 * gap between them.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import theme.TextColorDefaults

@Composable
private fun FaceMatchModeChoiceDialogRange(onSelect: (FilmFaceMatchMode) -> Unit) {
    Button(
        onClick = { onSelect(FilmFaceMatchMode.RANGE) },
        colors = ButtonDefaults.buttonColors(
            containerColor = TextColorDefaults.accentColor(),
        )
    ) {
        Column(Modifier.fillMaxWidth()) {
            Text("宽松")
            Spacer(Modifier.height(2.dp))
            Text("人工目检后误检率低，且对检测框漂移容忍较强")
        }
    }
}
