package cn.quarovex.ly.ui.previewmachine;

public final class PreviewMachineViewModelKt {
    // Packs x into the high 32 bits and y into the low 32 bits.
    public static final long offsetKey(int $this$offsetKey, int y) {
        // Masking y keeps a negative y's sign bits out of x's half: (1, -1) gives 0x1FFFFFFFF.
        return ((long) $this$offsetKey << 32) | (((long) y) & 4294967295L);
    }
}
