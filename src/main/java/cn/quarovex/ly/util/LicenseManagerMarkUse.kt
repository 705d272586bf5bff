package cn.quarovex.ly.util

import kotlinx.coroutines.launch

/**
 * 标记功能使用（使用后自动上报）
 *
 * 非阻塞调用，失败仅打印日志不影响业务。
 */
fun LicenseManager.markUse(featureKey: String) {
    // Runs on scope and returns at once; a failed report is only logged.
    scope.launch {
        reportUse(featureKey).onFailure {
            AppLogger.error(AppLogger.LICENSE, "功能使用上报失败: $featureKey", it)
        }
    }
}
