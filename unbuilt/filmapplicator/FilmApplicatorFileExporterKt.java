package cn.quarovex.ly.ui.filmapplicator;

public final class FilmApplicatorFileExporterKt {
    private static final String BITMAP_TRACE_TAG = "FilmBitmapTrace";

    /**
     * Logs only the file name, not the full path; the size comes last, as width x height.
     */
    static final String traceSummary(FilmResultFile filmResultFile) {
        String absolutePath = filmResultFile.getFile().getName();
        boolean rawArgb = filmResultFile.getRawArgb();
        String ext = filmResultFile.getFormat().getExt();
        int width = filmResultFile.getWidth();
        int height = filmResultFile.getHeight();
        StringBuilder builder = new StringBuilder("file=");
        builder.append(absolutePath);
        builder.append(" rawArgb=");
        builder.append(rawArgb);
        builder.append(" format=");
        S0.q_2.A(builder, ext, " size=", width, "x");
        builder.append(height);
        return builder.toString();
    }
}
