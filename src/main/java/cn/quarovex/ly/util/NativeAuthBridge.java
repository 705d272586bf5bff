package cn.quarovex.ly.util;

public final class NativeAuthBridge {
    public static final int $stable = 0;
    public static final NativeAuthBridge INSTANCE = new NativeAuthBridge();

    public final native String decryptSessionPayload(String payload);

    public final native String encryptSessionPayload(String payload);

    public final native int integrityCheck();

    public final native boolean shouldInvalidateSession(int status, boolean firstCondition, boolean secondCondition);

    public final native String signRequest(String payload, long timestamp);

    public final native boolean verifyApkCert(String certificate);

    /**
     * The constructor is private, so all callers share the single INSTANCE.
     */
    private NativeAuthBridge() {
    }

    static {
        // Runs on first use of the class. If the library can't load, UnsatisfiedLinkError is
        // thrown here, before any native method runs.
        System.loadLibrary("realesrgan-ncnn");
    }
}
