/*
 * Draws the inside of a small button: a 10dp icon, a 2dp gap and a 9sp label, placed one after
 * another in the caller's row.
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
import icons.ViewIcon

/**
 * Its invoke operator lets callers write ViewFirstButtonContent(this) inside a row's content
 * lambda.
 */
internal object ViewFirstButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = ViewIcon, contentDescription = null, modifier = Modifier.size(10.dp)
        )
        Spacer(Modifier.width(2.dp))
        Text(text = "查看", fontSize = 9.sp)
    }
}
