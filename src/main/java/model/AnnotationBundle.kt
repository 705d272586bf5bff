package model

/** How an annotation's text looks; [fontPath] is a font file on the device, null for the default font. */
data class AnnotationStyle(
    val fontPath: String? = null,
    val color: Int = 0xFF000000.toInt(),
    /** Text height as a fraction of the page's (or the region's) shorter side. */
    val textSize: Float = 0.05f,
)

/**
 * A text placed on the generated pages. [slot] -1 puts it on every page, relative to the page;
 * otherwise it goes into the photo slot with that index, relative to its region. [x]/[y] are the
 * text's centre as fractions of that box.
 */
data class Annotation(
    val text: String = "",
    val slot: Int = -1,
    val x: Float = 0.5f,
    val y: Float = 0.9f,
    val style: AnnotationStyle = AnnotationStyle(),
)

data class AnnotationConfig(val defaultAnnotation: Annotation = Annotation())

/** The text annotations of the preview machine. */
data class AnnotationBundle(
    val items: List<Annotation> = emptyList(),
    val config: AnnotationConfig = AnnotationConfig(),
)
