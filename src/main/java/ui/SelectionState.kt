package ui

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow

/** An `.onnx` model file shared into the app. */
data class OnnxFileSelection(val uri: Uri, val displayName: String?)

/** A `.zip` file shared into the app. */
data class ZipFileSelection(val uri: Uri, val displayName: String?)

/** Other files shared into the app, several at once. */
data class ZipListSelection(val uris: List<Uri>)

object OnnxSelectionState {
    val flow = MutableStateFlow<OnnxFileSelection?>(null)
}

object ZipSelectionState {
    val flow = MutableStateFlow<ZipFileSelection?>(null)
}

object ZipListSelectionState {
    val flow = MutableStateFlow<ZipListSelection?>(null)
}
