/*
 * Builds the body of the config export dialog as a padded column with a title, an explanatory line
 * and three stacked full-width buttons. Each button only forwards its click to a callback given at
 * construction, so all export and dismiss behavior lives with the caller. Button labels come from
 * shared content lambdas in FilmApplicatorScreenContents, and calling invoke from a composable
 * draws the whole layout.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import theme.TextColorDefaults

/**
 * The three callbacks are stored as given and never wrapped, so a click runs exactly the caller's
 * lambda.
 */
internal class FilmConfigExportDialogContent(
  private val onExportToDevice: () -> Unit,
  private val onExportToLibrary: () -> Unit,
  private val onDismiss: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    Column(
      modifier = Modifier.padding(20.dp)
    ) {
      // The title takes the accent color from TextColorDefaults, while the body text below uses
      // the theme's onSurfaceVariant.
      Text(
        text = "\u5bfc\u51fa .xttmj \u914d\u7f6e",
        color = TextColorDefaults.accentColor(),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
      )
      Spacer(modifier = Modifier.height(8.dp))
      Text(
        text = "\u4f1a\u4fdd\u5b58\u5f53\u524d\u8fb9\u6846\u3001\u6c34\u5370\u56fe\u7247\u4ee5\u53ca\u8d34\u819c\u673a\u53c2\u6570\uff0c\u5934\u50cf\u6279\u6b21\u4e0d\u4f1a\u5199\u5165\u914d\u7f6e\u6587\u4ef6\u3002",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
      )
      Spacer(modifier = Modifier.height(16.dp))
      // The device export is the one filled Button, which sets it apart from the two outlined
      // choices below.
      Button(
        onClick = onExportToDevice,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        content = FilmApplicatorScreenContents.exportToDeviceButtonContent
      )
      Spacer(modifier = Modifier.height(8.dp))
      OutlinedButton(
        onClick = onExportToLibrary,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        content = FilmApplicatorScreenContents.exportToLibraryButtonContent
      )
      Spacer(modifier = Modifier.height(8.dp))
      // Cancel only calls onDismiss, so closing the dialog is left to the caller.
      OutlinedButton(
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        content = FilmApplicatorScreenContents.exportDialogCancelButtonContent
      )
    }
  }
}
