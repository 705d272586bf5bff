package cn.quarovex.ly.ui.manualcomposition

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.FlowRowScope
import g6.c7
import h6.e2_2
import h6.A2_2
import h6.G2_2
import h6.L2_2
import h6.M2_2
import h6.O3_2
import h6.m3_2
import h6.i3_2
import h6.k_2
import h6.n3_2
import h6.r_2
import h6.w2_2

/**
 * 快捷操作面板 FlowRow 内容 lambda。
 */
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
    ActionChip("居中", c7.b(), onClick = onCenter)
    ActionChip("适应宽度", e2_2.a(), onClick = onFitWidth)
    ActionChip("适应高度", e2_2.a(), onClick = onFitHeight)
    ActionChip("完整铺入", e2_2.a(), onClick = onFitContain)
    ActionChip("重置变换", m3_2.a(), onClick = onResetTransform)
    ActionChip("重置视图", c7.b(), onClick = onResetViewport)

    // 多选对齐/分布类（对齐需选中 ≥2 个图层，分布需 ≥3 个）
    ActionChip("左对齐", A2_2.a(), enabled = selectedCount >= 2, onClick = onAlignLeft)
    ActionChip("水平居中", c7.b(), enabled = selectedCount >= 2, onClick = onAlignHCenter)
    ActionChip("右对齐", w2_2.b(), enabled = selectedCount >= 2, onClick = onAlignRight)
    ActionChip("顶对齐", A2_2.a(), enabled = selectedCount >= 2, onClick = onAlignTop)
    ActionChip("垂直居中", c7.b(), enabled = selectedCount >= 2, onClick = onAlignVCenter)
    ActionChip("底对齐", w2_2.b(), enabled = selectedCount >= 2, onClick = onAlignBottom)
    ActionChip("水平分布", G2_2.c(), enabled = selectedCount >= 3, onClick = onDistributeH)
    ActionChip("垂直分布", G2_2.c(), enabled = selectedCount >= 3, onClick = onDistributeV)

    // 层级类
    ActionChip("置顶", i3_2.a(), onClick = onMoveTop)
    ActionChip("置底", i3_2.a(), onClick = onMoveBottom)
    ActionChip("复制", k_2.a(), onClick = onDuplicate)
    ActionChip("删除", r_2.b(), onClick = onDelete)

    // 可见性/锁定
    ActionChip(
        if (selectedLayer.visible) "隐藏" else "显示",
        if (selectedLayer.visible) O3_2.a() else n3_2.a(),
        onClick = onToggleVisible
    )
    ActionChip(
        if (selectedLayer.locked) "解锁" else "锁定",
        if (selectedLayer.locked) M2_2.b() else L2_2.b(),
        onClick = onToggleLocked
    )
}
