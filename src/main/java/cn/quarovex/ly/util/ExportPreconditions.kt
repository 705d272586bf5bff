package cn.quarovex.ly.util

/** A save stopped as a whole (e.g. the licence refused it), not one failed item. */
class SaveAbortedException(message: String) : Exception(message)

/** What must hold before a tool's results may leave the app: the licence allows the film applicator. */
object ExportPreconditions {
    const val FEATURE_KEY = "film_applicator"

    suspend fun check(context: android.content.Context) {
        if (!LicenseManager.canUse(FEATURE_KEY)) {
            throw SaveAbortedException(LicenseManager.denyMessageFlow.value ?: "当前账号无法使用该功能")
        }
    }
}
