/*
 * Lays out a compact select-all button: a 14 dp select-all icon, a 2 dp Spacer, then the 11 sp
 * label "全选" (select all). This is smaller than the 16 dp icon and 6 dp gap used by the config
 * buttons. The icon has no content description, so only the label is announced.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import icons.SelectAllIcon

internal object SelectAllButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = SelectAllIcon, contentDescription = null, modifier = Modifier.size(14.dp)
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = "全选",
            fontSize = 11.sp
        )
    }
}
