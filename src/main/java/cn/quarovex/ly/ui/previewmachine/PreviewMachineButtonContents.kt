/*
 * Supplies reusable button bodies as composable lambdas with a RowScope receiver, the shape
 * Material3 Button expects for its content slot. Each entry lays out an optional icon and spacing,
 * then a text label written as escaped Unicode literals. Icons pass a null contentDescription, so
 * accessibility services announce only the text. Every entry is a mutable var on a singleton, so
 * reassigning one changes what all later compositions draw. A plain var is not Compose snapshot
 * state, so a change alone triggers no recomposition.
 */
package cn.quarovex.ly.ui.previewmachine

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Button contents shared by the preview machine screen.
internal object PreviewMachineButtonContents {

    internal var replace: @Composable RowScope.() -> Unit = {
        Text("\u66f4\u6362")
    }

    internal var remove: @Composable RowScope.() -> Unit = {
        Text("\u79fb\u9664")
    }

    /**
     * The icon is fixed at 16dp and separated from the label by a 4dp Spacer, narrower than the
     * 6dp gap used by the config buttons.
     */
    internal var addMore: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("\u6dfb\u52a0\u66f4\u591a")
    }

    /**
     * Here the icon keeps its default size and takes its gap from end padding rather than a
     * Spacer.
     */
    internal var generate: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.FlashOn, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
        Text("\u751f\u6210\u9884\u89c8")
    }

    internal var saveToLibrary: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Save, contentDescription = null, modifier = Modifier.padding(end = 6.dp))
        Text("\u4fdd\u5b58\u5230\u8d44\u6e90\u5e93")
    }

    /**
     * Drawn in the theme's error color, unlike the other labels, which inherit the ambient content
     * color.
     */
    internal var clear: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a", color = MaterialTheme.colorScheme.error)
    }

    internal var importConfig: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.FileOpen, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u5bfc\u5165\u914d\u7f6e")
    }

    internal var exportConfig: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.FileUpload, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("\u5bfc\u51fa\u914d\u7f6e")
    }

    internal var exportToDevice: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u51fa\u5230\u672c\u5730\u5b58\u50a8")
    }

    internal var exportToLibrary: @Composable RowScope.() -> Unit = {
        Text("\u5bfc\u51fa\u5230\u8d44\u6e90\u5e93")
    }

    internal var cancel: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }
}
