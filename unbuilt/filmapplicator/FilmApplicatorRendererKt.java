/*
 * Writes a one-line bitmap trace to AppLogger under the "FilmBitmapTrace" tag: the caller's
 * prefix, a space, then the bitmap summary.
 */
package cn.quarovex.ly.ui.filmapplicator;

import android.graphics.Bitmap;

import cn.quarovex.ly.util.AppLogger;

public final class FilmApplicatorRendererKt {
    private static final String BITMAP_TRACE_TAG = "FilmBitmapTrace";
    private static final float MAX_STRIP_BAND_DIM = 1024.0f;

    static final void traceRenderBitmap(String prefix, Bitmap bitmap) {
        AppLogger logger = AppLogger.INSTANCE;
        StringBuilder message = new StringBuilder().append(prefix).append(" ");
        message.append(traceSummary(bitmap));
        E0.a_2.e(logger, "FilmBitmapTrace", message.toString());
    }

    /**
     * Uses System.identityHashCode so the same Bitmap object can be followed across log lines.
     * Null gives "null", a recycled bitmap skips getWidth/getHeight, and a live one reads like
     * "id=123 recycled=false size=1080x1920".
     */
    static final String traceSummary(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        int identityHashCode = System.identityHashCode(bitmap);
        return bitmap.isRecycled() ? ai.onnxruntime.a_2.k(identityHashCode, "id=", " recycled=true") : "id=" + identityHashCode + " recycled=false size=" + bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
