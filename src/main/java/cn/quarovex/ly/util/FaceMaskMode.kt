package cn.quarovex.ly.util

/** How a detected face is turned into the protected area of a mask. */
enum class FaceMaskMode {
    /** The face pixels the model marks, as they are. */
    PRECISE,

    /** Each face's bounding box, grown by a margin and filled as an ellipse, plus its pixels. */
    RANGE,
}
