/*
 * Describes the three export formats, each carrying a display label, a description, a file
 * extension and a MIME type, and maps each one to the Bitmap.CompressFormat used to encode it.
 */
package cn.quarovex.ly.ui.filmapplicator;

import android.graphics.Bitmap;
import android.os.Build;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FilmExportFormat {
    PNG("PNG 无损", "体积大、最慢，保留透明通道", "png", "image/png"),
    JPEG("JPEG 极速", "体积小、最快（3-6×），不支持透明", "jpg", "image/jpeg"),
    WEBP("WebP 平衡", "体积最小、较快，支持透明（Android 11+）", "webp", "image/webp");

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    private static final /* synthetic */ EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String desc;
    private final String ext;
    private final String label;
    private final String mime;

    /**
     * Arguments arrive in the order label, desc, ext, mime, so JPEG gets ext "jpg" and mime
     * "image/jpeg".
     */
    FilmExportFormat(String label, String desc, String ext, String mime) {
        this.label = label;
        this.desc = desc;
        this.ext = ext;
        this.mime = mime;
    }

    public final String getDesc() {
        return this.desc;
    }

    public final String getExt() {
        return this.ext;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getMime() {
        return this.mime;
    }

    public final Bitmap.CompressFormat toCompressFormat() {
        switch (this) {
            case PNG:
                return Bitmap.CompressFormat.PNG;
            case JPEG:
                return Bitmap.CompressFormat.JPEG;
            case WEBP:
                // API level 30 (Android 11) and above use WEBP_LOSSY; older devices fall back to
                // the plain WEBP constant.
                if (Build.VERSION.SDK_INT >= 30) {
                    return Bitmap.CompressFormat.WEBP_LOSSY;
                }
                return Bitmap.CompressFormat.WEBP;
            // Unreachable for the three declared constants.
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }
}
