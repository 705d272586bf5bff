package cn.quarovex.ly.ui.filmapplicator;

import android.graphics.Bitmap;

import java.util.List;

public final class FilmApplicatorViewModelKt {
    /**
     * The ids match the HTML canvas composite operation names, and source-over is normal drawing.
     * The second field is the label shown to the user.
     */
    private static final List<BlendModeOption> BLEND_MODE_OPTIONS = F7.p_2.l(new BlendModeOption[]{new BlendModeOption("source-over", "标准"), new BlendModeOption("overlay", "覆盖"), new BlendModeOption("darken", "变暗"), new BlendModeOption("multiply", "正片叠底"), new BlendModeOption("color-burn", "颜色加深"), new BlendModeOption("lighten", "变亮"), new BlendModeOption("screen", "滤色"), new BlendModeOption("color-dodge", "颜色减淡"), new BlendModeOption("lighter", "线性减淡(添加)"), new BlendModeOption("soft-light", "柔光"), new BlendModeOption("hard-light", "强光"), new BlendModeOption("difference", "差值"), new BlendModeOption("exclusion", "排除"), new BlendModeOption("hue", "色相"), new BlendModeOption("saturation", "饱和度"), new BlendModeOption("color", "颜色"), new BlendModeOption("luminosity", "明度")});

    public static final List<BlendModeOption> getBLEND_MODE_OPTIONS() {
        return BLEND_MODE_OPTIONS;
    }

    /**
     * A null bitmap is not accepted; a bitmap that is already recycled is left alone.
     */
    static final void safeRecycle(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            return;
        }
        bitmap.recycle();
    }

    static final String traceSummary(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        int identityHashCode = System.identityHashCode(bitmap);
        return bitmap.isRecycled() ? ai.onnxruntime.a_2.k(identityHashCode, "id=", " recycled=true") : "id=" + identityHashCode + " recycled=false size=" + bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
