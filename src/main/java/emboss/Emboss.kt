package emboss

/** The emboss template names the watermark's stamp and mode types from this package. */
typealias Stamp = watermark.Stamp
typealias EmbossMode = watermark.WatermarkMode
