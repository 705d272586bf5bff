/*
 * Draws the generate button content: the generate icon, then the label "生成合成图" (generate composite
 * image). The icon's 6 dp end padding spaces it from the text, so no Spacer is needed.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import icons.GenerateIcon

internal object GenerateButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = GenerateIcon, contentDescription = null, modifier = Modifier.padding(end = 6.dp)
        )
        Text(text = "生成合成图")
    }
}
