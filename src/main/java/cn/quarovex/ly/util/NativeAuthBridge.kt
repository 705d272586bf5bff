package cn.quarovex.ly.util

object NativeAuthBridge {
    external fun decryptSessionPayload(payload: String): String?

    external fun encryptSessionPayload(payload: String): String

    external fun integrityCheck(): Int

    external fun shouldInvalidateSession(status: Int, certVerified: Boolean, debuggable: Boolean): Boolean

    external fun signRequest(payload: String, timestamp: Long): String

    external fun verifyApkCert(certificate: String): Boolean

    init {
        // Runs on first use of the class. If the library can't load, UnsatisfiedLinkError is
        // thrown here, before any native method runs.
        System.loadLibrary("realesrgan-ncnn")
    }
}
