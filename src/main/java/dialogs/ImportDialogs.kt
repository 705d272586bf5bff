package dialogs

import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import library.LibraryFile
import library.ResourceLibrary

/**
 * Lets the user choose where a source file comes from: system files, a media app or the resource
 * library. While [working] the choices are disabled under a progress bar; [hideLibrary] leaves the
 * library choice out.
 */
@Composable
fun SourceImportDialog(
    title: String,
    filesDescription: String,
    mediaDescription: String,
    working: Boolean = false,
    hideLibrary: Boolean = false,
    onPickFromFiles: () -> Unit,
    onPickFromMedia: () -> Unit,
    onPickFromLibrary: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (working) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                OutlinedButton(onClick = onPickFromFiles, enabled = !working, modifier = Modifier.fillMaxWidth()) {
                    Column { Text("从文件选择"); Text(filesDescription, style = MaterialTheme.typography.bodySmall) }
                }
                OutlinedButton(onClick = onPickFromMedia, enabled = !working, modifier = Modifier.fillMaxWidth()) {
                    Column { Text("从媒体选择"); Text(mediaDescription, style = MaterialTheme.typography.bodySmall) }
                }
                if (!hideLibrary) {
                    OutlinedButton(onClick = onPickFromLibrary, enabled = !working, modifier = Modifier.fillMaxWidth()) {
                        Text("从素材库选择")
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Lists the resource library's files (only those ending in [extension] unless it is blank). One
 * tap picks a file; with [multiSelect] the user ticks several and confirms through onPickMany.
 */
@Composable
fun LibraryFilePickerDialog(
    multiSelect: Boolean,
    extension: String,
    onPick: (LibraryFile) -> Unit,
    onPickMany: ((List<LibraryFile>) -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val files = remember(extension) { ResourceLibrary.list(context, extension) }
    var checked by remember { mutableStateOf(emptySet<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("素材库") },
        text = {
            if (files.isEmpty()) {
                Text("素材库还没有文件")
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(files, key = { it.path }) { file ->
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                if (multiSelect) checked = if (file.path in checked) checked - file.path else checked + file.path
                                else onPick(file)
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (multiSelect) Checkbox(file.path in checked, null)
                            Column {
                                Text(file.name)
                                Text(Formatter.formatShortFileSize(context, file.size), style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (multiSelect) {
                TextButton(onClick = { onPickMany?.invoke(files.filter { it.path in checked }) }) { Text("确定") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
