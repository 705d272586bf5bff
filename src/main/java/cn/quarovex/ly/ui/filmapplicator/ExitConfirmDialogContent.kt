package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import theme.TextColorDefaults

@Composable
private fun ExitConfirmDialogContent(
    onBack: () -> Unit,
    showExitConfirmDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    Button(
        onClick = remember(onBack) { { dismissExitDialogAndBack(onBack, showExitConfirmDialog) } },
        colors = ButtonDefaults.buttonColors(containerColor = TextColorDefaults.confirmButtonColor())
    ) {
        Text(text = "确认退出")
    }
}

private fun dismissExitDialogAndBack(onBack: () -> Unit, showExitConfirmDialog: androidx.compose.runtime.MutableState<Boolean>) {
    // The dialog is hidden before onBack runs, so it is closed when navigating away.
    showExitConfirmDialog.value = false
    onBack()
}
