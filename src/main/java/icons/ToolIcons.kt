package icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons the tool screens name, from the material icon set. */
val FaceModelIcon: ImageVector get() = Icons.Outlined.Face
val GenerateIcon: ImageVector get() = Icons.Outlined.AutoAwesome
val SelectAllIcon: ImageVector get() = Icons.Outlined.SelectAll
val SaveIcon: ImageVector get() = Icons.Outlined.Save
val ImportIcon: ImageVector get() = Icons.Outlined.FileDownload
val ExportIcon: ImageVector get() = Icons.Outlined.FileUpload
val ViewIcon: ImageVector get() = Icons.Outlined.Visibility
