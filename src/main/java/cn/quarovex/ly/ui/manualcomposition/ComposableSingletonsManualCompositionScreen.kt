/*
 * Top-level composable lambdas supply the button labels, close icon and field label for the manual
 * composition screen. Because they are stored once as values, the same lambda instance is reused
 * on every recomposition. Most have a RowScope receiver, so they fit slots that expect row
 * content, such as a Material button's content.
 */
package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Only the reset label shrinks its text to 10 sp; the other labels keep the surrounding text
 * style.
 */
internal val lambdaReset: @Composable RowScope.() -> Unit = {
    Text(
        text = "归位",
        fontSize = 10.sp
    )
}

internal val lambdaGenerate: @Composable RowScope.() -> Unit = {
    Text(
        text = "生成"
    )
}

internal val lambdaSave: @Composable RowScope.() -> Unit = {
    Text(
        text = "保存"
    )
}

/**
 * This is the only icon here; its description gives accessibility services text for a button that
 * has no visible label.
 */
internal val lambdaCloseResultIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Close,
        contentDescription = "关闭结果面板"
    )
}

internal val lambdaRegenerate: @Composable RowScope.() -> Unit = {
    Text(
        text = "重新生成"
    )
}

internal val lambdaExportLocal: @Composable RowScope.() -> Unit = {
    Text(
        text = "导出到本地存储"
    )
}

internal val lambdaExportLibrary: @Composable RowScope.() -> Unit = {
    Text(
        text = "导出到资源库"
    )
}

internal val lambdaCancel: @Composable RowScope.() -> Unit = {
    Text(
        text = "取消"
    )
}

/**
 * This has no RowScope receiver, so it fits plain composable slots such as a text field label.
 */
internal val lambdaLayerName: @Composable () -> Unit = {
    Text(
        text = "图层名称"
    )
}
