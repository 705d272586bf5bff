/*
 * Builds log summaries for bitmaps and for stored film result files, exposed through the two
 * access$traceSummary methods, and chooses the format used for working copies.
 */
package cn.quarovex.ly.ui.filmapplicator;

import android.graphics.Bitmap;

public final class FilmApplicatorResultStoreKt {
    private static final String BITMAP_TRACE_TAG = "FilmBitmapTrace";

    public static final String access$traceSummary(Bitmap bitmap) {
        return traceSummary(bitmap);
    }

    /**
     * Gives the same bitmap summary as FilmApplicatorRendererKt: "null", an identity-hash line for
     * a recycled bitmap, or the id, recycled=false and width x height for a live one.
     */
    private static final String traceSummary(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        int identityHashCode = System.identityHashCode(bitmap);
        return bitmap.isRecycled() ? ai.onnxruntime.a_2.k(identityHashCode, "id=", " recycled=true") : "id=" + identityHashCode + " recycled=false size=" + bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    public static final String access$traceSummary(FilmResultFile filmResultFile) {
        return traceSummary(filmResultFile);
    }

    /**
     * Starts with "file=" and the file name only (getName, not a full path), then rawArgb. The
     * stored and requested extensions, with the " format=" and " size=" fragments, go through
     * ai.onnxruntime.a_2.C before width x height is appended. A null filmResultFile fails at the
     * first getter.
     */
    private static final String traceSummary(FilmResultFile filmResultFile) {
        String absolutePath = filmResultFile.getFile().getName();
        boolean rawArgb = filmResultFile.getRawArgb();
        String extStored = filmResultFile.getStoredFormat().getExt();
        String ext = filmResultFile.getFormat().getExt();
        int width = filmResultFile.getWidth();
        int height = filmResultFile.getHeight();
        StringBuilder builder = new StringBuilder("file=");
        builder.append(absolutePath);
        builder.append(" rawArgb=");
        builder.append(rawArgb);
        builder.append(" stored=");
        ai.onnxruntime.a_2.C(builder, extStored, " format=", ext, " size=");
        builder.append(width);
        builder.append("x");
        builder.append(height);
        return builder.toString();
    }

    // 工作副本始终按所选导出格式保存
    static final FilmExportFormat chooseWorkingStorageFormat(FilmExportFormat format, boolean rawArgb) {
        return format;
    }
}
