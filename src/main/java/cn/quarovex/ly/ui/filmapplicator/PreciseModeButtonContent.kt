/*
 * Labels the button with the PRECISE match mode's own label text, so it always matches the enum.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object PreciseModeButtonContent {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = FilmFaceMatchMode.PRECISE.label)
    }
}
