/*
 * Renders an outlined button whose click hides the generate-review prompt and starts generation at
 * once through the view model. The click goes through a private companion helper, which works only
 * on the model, context and prompt flag it is handed.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ForceStartButton(
  private val model: FilmApplicatorViewModel,
  private val context: Context,
  private val showGenerateReviewPrompt: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke() {
    OutlinedButton(
      onClick = { onGenerateFromPrompt(
        model,
        context,
        showGenerateReviewPrompt
      ) },
      content = FilmApplicatorScreenContents.forceStartButtonContent
    )
  }

  private companion object {
    /**
     * Closes the prompt and calls generate straight away. The face-match step that the confirm
     * button runs is skipped.
     */
    fun onGenerateFromPrompt(
      model: FilmApplicatorViewModel,
      context: Context,
      showGenerateReviewPrompt: MutableState<Boolean>,
    ) {
      // The shared flag is cleared before generate is called, so the prompt is already closed when
      // generation starts.
      showGenerateReviewPrompt.value = false
      model.generate(context)
    }
  }
}
