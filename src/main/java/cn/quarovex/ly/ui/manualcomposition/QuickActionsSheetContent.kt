package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*

/**
 * 快捷操作面板 FlowRow 内容 lambda。
 */
@OptIn(ExperimentalLayoutApi::class)
internal fun QuickActionsSheetContent(
    onCenter: () -> Unit,
    onFitWidth: () -> Unit,
    onFitHeight: () -> Unit,
    onFitContain: () -> Unit,
    onResetTransform: () -> Unit,
    onResetViewport: () -> Unit,
    selectedCount: Int,
    onAlignLeft: () -> Unit,
    onAlignHCenter: () -> Unit,
    onAlignRight: () -> Unit,
    onAlignTop: () -> Unit,
    onAlignVCenter: () -> Unit,
    onAlignBottom: () -> Unit,
    onDistributeH: () -> Unit,
    onDistributeV: () -> Unit,
    onMoveTop: () -> Unit,
    onMoveBottom: () -> Unit,
    onDuplicate: () -> Unit,
    onDelete: () -> Unit,
    selectedLayer: CompositionLayer,
    onToggleVisible: () -> Unit,
    onToggleLocked: () -> Unit
): @Composable FlowRowScope.() -> Unit = {
    // 变换类
    ActionChip("居中", Icons.Outlined.CenterFocusStrong, onClick = onCenter)
    ActionChip("适应宽度", Icons.Outlined.SwapHoriz, onClick = onFitWidth)
    ActionChip("适应高度", Icons.Outlined.SwapVert, onClick = onFitHeight)
    ActionChip("完整铺入", Icons.Outlined.FitScreen, onClick = onFitContain)
    ActionChip("重置变换", Icons.Outlined.RestartAlt, onClick = onResetTransform)
    ActionChip("重置视图", Icons.Outlined.Refresh, onClick = onResetViewport)

    // 多选对齐/分布类（对齐需选中 ≥2 个图层，分布需 ≥3 个）
    ActionChip("左对齐", Icons.Outlined.AlignHorizontalLeft, enabled = selectedCount >= 2, onClick = onAlignLeft)
    ActionChip("水平居中", Icons.Outlined.AlignHorizontalCenter, enabled = selectedCount >= 2, onClick = onAlignHCenter)
    ActionChip("右对齐", Icons.Outlined.AlignHorizontalRight, enabled = selectedCount >= 2, onClick = onAlignRight)
    ActionChip("顶对齐", Icons.Outlined.AlignVerticalTop, enabled = selectedCount >= 2, onClick = onAlignTop)
    ActionChip("垂直居中", Icons.Outlined.AlignVerticalCenter, enabled = selectedCount >= 2, onClick = onAlignVCenter)
    ActionChip("底对齐", Icons.Outlined.AlignVerticalBottom, enabled = selectedCount >= 2, onClick = onAlignBottom)
    ActionChip("水平分布", Icons.Outlined.HorizontalDistribute, enabled = selectedCount >= 3, onClick = onDistributeH)
    ActionChip("垂直分布", Icons.Outlined.VerticalDistribute, enabled = selectedCount >= 3, onClick = onDistributeV)

    // 层级类
    ActionChip("置顶", Icons.Outlined.VerticalAlignTop, onClick = onMoveTop)
    ActionChip("置底", Icons.Outlined.VerticalAlignBottom, onClick = onMoveBottom)
    ActionChip("复制", Icons.Outlined.ContentCopy, onClick = onDuplicate)
    ActionChip("删除", Icons.Outlined.Delete, onClick = onDelete)

    // 可见性/锁定
    ActionChip(
        if (selectedLayer.visible) "隐藏" else "显示",
        if (selectedLayer.visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        onClick = onToggleVisible
    )
    ActionChip(
        if (selectedLayer.locked) "解锁" else "锁定",
        if (selectedLayer.locked) Icons.Outlined.LockOpen else Icons.Outlined.Lock,
        onClick = onToggleLocked
    )
}
