package cn.quarovex.ly.ui.pay

/** Receives WeChat Pay's raw result code (0 success, -1 error, -2 cancelled by the user). */
fun interface PayResultCallback {
    operator fun invoke(errCode: Int)
}

/** The pay result callback waiting for WXPayEntryActivity; it is taken and cleared on delivery. */
object PayCallbackHolder {
    @JvmField
    var payCallback: PayResultCallback? = null
}
