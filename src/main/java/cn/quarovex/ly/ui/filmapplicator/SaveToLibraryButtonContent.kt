/*
 * Draws the save button content: the save icon, spaced by its own 6 dp end padding instead of a
 * Spacer, then the label "保存到资源库" (save to the resource library).
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icons.SaveIcon

internal object SaveToLibraryButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = SaveIcon, contentDescription = null, modifier = Modifier.padding(end = 6.dp)
        )
        Text(text = "保存到资源库")
    }
}
