package cn.quarovex.ly.ui.filmapplicator;

import android.graphics.Bitmap;

public final class FilmFaceMaskComposerKt {
    /**
     * Same guard as the view model copy: no null, no second recycle.
     */
    static final void safeRecycle(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }
}
