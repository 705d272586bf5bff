package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun ExitConfirmDialogDismissable(
    showExitConfirmDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    TextButton(
        onClick = remember { { dismissExitDialog(showExitConfirmDialog) } }
    ) {
        Text(text = "取消")
    }
}

/**
 * Only hides the dialog; no back navigation happens here.
 */
private fun dismissExitDialog(showExitConfirmDialog: androidx.compose.runtime.MutableState<Boolean>) {
    showExitConfirmDialog.value = false
}
