/*
 * Lays out a button that points to model management: a 16 dp face-model icon, a 6 dp Spacer, then
 * the long label "去模型管理准备人脸保护模型" (go to model management to prepare the face protection model),
 * set in labelMedium typography. The icon has a null content description, so only the label is
 * announced.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icons.FaceModelIcon

internal object ModelManagerButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = FaceModelIcon, contentDescription = null, modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "去模型管理准备人脸保护模型",
            style = MaterialTheme.typography.labelMedium
        )
    }
}
