package cn.quarovex.ly.ui.manualcomposition;

import android.graphics.Bitmap;

public final class ManualCompositionViewModelKt {
    static final void safeRecycle(Bitmap $this$safeRecycle) {
        // The guard lets callers pass an already-recycled bitmap without calling recycle a second
        // time.
        if (!$this$safeRecycle.isRecycled()) {
            $this$safeRecycle.recycle();
        }
    }
}
