/*
 * Supplies the row content of the "add more watermarks" button. The layout matches the avatar
 * button: a 16dp plus icon, a 4dp gap, then the label.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object AddWatermarksButtonContent {
    /**
     * The RowScope parameter is not used. The caller's Row places the icon, spacer and text left
     * to right.
     */
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has no description because the text after it, "Add more watermarks", names the
        // action.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        // The 4dp spacer is the only gap between the icon and the label.
        Spacer(Modifier.width(4.dp))
        Text("添加更多水印")
    }
}
