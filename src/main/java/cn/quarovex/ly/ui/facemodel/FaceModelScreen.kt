/*
 * Shows the state of the face protection model and lets the user import one, either picked here or
 * shared into the app. Both ways go through the local import function. It runs in a coroutine,
 * copies the file with FaceModelLoader.importModel, loads it, and turns the outcome into the
 * message text. The working flag disables the import button and shows the progress bar while that
 * runs. The status line is worked out by statusText on first composition and again after each
 * import.
 */
package cn.quarovex.ly.ui.facemodel

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.quarovex.ly.util.FaceModelLoader
import components.AppSurface
import kotlinx.coroutines.launch
import theme.AccentColor
import theme.SecondaryAccentColor
import theme.TitleTextColor
import ui.OnnxSelectionState

/**
 * Where the face protection model is kept: shows whether it is ready, imports an `.onnx` file
 * picked here or shared into the app, and loads it right after so a bad file is reported at once.
 */
@Composable
fun FaceModelScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null value here restarts the LaunchedEffect below, which clears the value and imports
    // the shared file.
    val shared by OnnxSelectionState.flow.collectAsState()
    // The status is computed only on first composition and after each import from this screen.
    // Changes made elsewhere while the screen is open are not reflected.
    var status by remember { mutableStateOf(statusText(context)) }
    // The working flag is reset after both success and failure, because the try/catch always
    // assigns the message before the reset.
    var working by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    fun import(uri: Uri) {
        scope.launch {
            working = true
            // The success text appears only if both importModel and load return normally. An
            // exception from either call shows its own message, or the fallback text if it has
            // none. The load callback is ignored, so progress shows only as the indeterminate bar.
            message = try {
                FaceModelLoader.importModel(context, uri)
                FaceModelLoader.load(context) { _, _ -> }
                "模型已导入"
            } catch (e: Exception) {
                e.message ?: "模型导入失败"
            }
            // The status is refreshed after either outcome. A file that imports but then fails to
            // load reads as "已导入", not "已就绪".
            status = statusText(context)
            working = false
        }
    }

    // A null uri, as when the picker is cancelled, starts no import.
    val pickModel = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) import(uri)
    }
    // A shared file is taken once: the selection is cleared before the import starts, and the
    // import runs in the screen's scope so clearing the key does not cancel it.
    LaunchedEffect(shared) {
        val selection = shared ?: return@LaunchedEffect
        OnnxSelectionState.flow.value = null
        import(selection.uri)
    }
    BackHandler(onBack = onBack)

    AppSurface {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
                Text("模型管理", color = TitleTextColor, fontWeight = FontWeight.Bold)
            }
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(status, color = AccentColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                Text(
                    "贴膜的人脸保护需要一个人脸检测 .onnx 模型。可在这里选择文件导入，也可以从其他应用把 .onnx 文件分享到本应用。",
                    style = MaterialTheme.typography.bodySmall,
                    color = SecondaryAccentColor
                )
                Button(onClick = { pickModel.launch("*/*") }, enabled = !working) { Text("导入模型") }
                if (working) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Text("正在导入模型…", style = MaterialTheme.typography.bodySmall)
                }
                // The last result stays on screen until the next import replaces it.
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/**
 * The branches are checked in order: loaded beats imported, which beats not imported. For example,
 * an imported model whose load failed still reports "已导入".
 */
private fun statusText(context: Context): String = when {
    FaceModelLoader.isReady() -> "人脸保护模型：已就绪"
    FaceModelLoader.isModelImported(context) -> "人脸保护模型：已导入"
    else -> "人脸保护模型：未导入"
}
