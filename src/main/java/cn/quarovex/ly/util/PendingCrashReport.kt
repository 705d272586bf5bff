package cn.quarovex.ly.util

/**
 * Breadcrumbs, upload attempts and the uploaded flag have defaults, so a new report needs only the
 * captured crash fields; later upload state can be changed through copy().
 */
data class PendingCrashReport(
    /** 事件唯一标识。 */
    val eventId: String,
    /** 崩溃发生时间戳。 */
    val timestamp: Long,
    /** 发生崩溃的线程名称。 */
    val threadName: String,
    /** 异常类型。 */
    val exceptionType: String,
    /** 异常消息，可能为空。 */
    val message: String?,
    /** 堆栈文本。 */
    val stackTrace: String,
    /** 当前页面路由，可能为空。 */
    val currentRoute: String?,
    /** 应用版本名。 */
    val appVersion: String,
    /** 应用版本号。 */
    val appVersionCode: Long,
    /** 应用包名。 */
    val packageName: String,
    /** 设备品牌。 */
    val deviceBrand: String,
    /** 设备制造商。 */
    val deviceManufacturer: String,
    /** 设备型号。 */
    val deviceModel: String,
    /** 系统版本号。 */
    val osVersion: String,
    /** Android SDK 版本号。 */
    val sdkInt: Int,
    /** 用户 ID，可能为空。 */
    val userId: Long?,
    /** 用户账号，可能为空。 */
    val userAccount: String?,
    /** 面包屑记录。 */
    val breadcrumbs: List<String> = emptyList(),
    /** 上传尝试次数。 */
    val uploadAttempts: Int = 0,
    /** 是否已上传。 */
    val uploaded: Boolean = false,
)
