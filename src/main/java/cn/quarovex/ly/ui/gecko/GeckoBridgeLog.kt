package cn.quarovex.ly.ui.gecko

import android.util.Log

object GeckoBridgeLog {
    /**
     * Lets Java callers use GeckoBridgeLog.d without the INSTANCE reference.
     */
    @JvmStatic
    fun d(
        tag: String?,
        message: String,
    ): Int {
        // Skip frequent prompt-related messages that would flood the log
        if (tag == "GeckoSession" && message == "handleMessage GeckoView:Prompt" ||
            tag == "Prompts" && message == "handleEvent text"
        ) {
            // Reports zero bytes written for a dropped message.
            return 0
        }
        return Log.d(tag, message)
    }
}
