package annotations

import android.util.Base64
import com.google.gson.Gson
import model.AnnotationBundle
import org.json.JSONObject
import java.io.File

/** Annotations to and from JSON; an exported config carries its fonts in a "fonts" map. */
object AnnotationLoader {
    private val gson = Gson()

    fun toJson(bundle: AnnotationBundle): String = gson.toJson(bundle)

    /**
     * Reads [annotationsJson]; each embedded font (keyed by its original path) is written into
     * [fontDir] and the annotations that used it point at the written file. Blank JSON gives none.
     */
    fun load(fontDir: File, annotationsJson: String): AnnotationBundle {
        if (annotationsJson.isBlank()) return AnnotationBundle()
        val json = JSONObject(annotationsJson)
        val fonts = json.optJSONObject("fonts")
        json.remove("fonts")
        val bundle = gson.fromJson(json.toString(), AnnotationBundle::class.java) ?: return AnnotationBundle()
        if (fonts == null || fonts.length() == 0) return bundle
        fontDir.mkdirs()
        val written = fonts.keys().asSequence().associateWith { original ->
            File(fontDir, "${original.hashCode().toUInt()}_${File(original).name}").apply {
                writeBytes(Base64.decode(fonts.getString(original), Base64.NO_WRAP))
            }.absolutePath
        }
        fun repoint(path: String?) = path?.let { written[it] ?: it }
        return bundle.copy(
            items = bundle.items.map { it.copy(style = it.style.copy(fontPath = repoint(it.style.fontPath))) },
            config = bundle.config.copy(
                defaultAnnotation = bundle.config.defaultAnnotation.let {
                    it.copy(style = it.style.copy(fontPath = repoint(it.style.fontPath)))
                },
            ),
        )
    }
}
