package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

@Composable
private fun FaceStickerButtonContent(state: FilmApplicatorState) {
    // The 40 dp cropped thumbnail and its 8 dp gap appear only once a sticker is chosen; the label
    // switches on the same null check.
    state.faceStickerImage?.let { img ->
        Image(
            bitmap = img.thumbnail.asImageBitmap(),
            contentDescription = "脸贴素材",
            modifier = Modifier.size(40.dp),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(
        if (state.faceStickerImage == null) {
            "脸贴（可选，选择一张并配置）"
        } else {
            "脸贴：预览与配置"
        }
    )
}
