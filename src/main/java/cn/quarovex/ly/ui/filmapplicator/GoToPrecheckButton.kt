/*
 * Draws the accent-colored button that moves from the review prompt into face detection. A click
 * first clears the shared prompt flag, then hands runWithFaceMatchMode the pending action state
 * and an action that takes a chosen mode. When that action runs, it stores the mode on the view
 * model, starts detection over all avatars, and scrolls the page back to the top. The prompt flag
 * and pending action are MutableState objects owned by the caller and shared with it.
 */
package cn.quarovex.ly.ui.filmapplicator

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import theme.TextColorDefaults

internal class GoToPrecheckButton(
  private val showGenerateReviewPrompt: MutableState<Boolean>,
  private val model: FilmApplicatorViewModel,
  private val context: Context,
  private val scope: CoroutineScope,
  private val pageScrollState: ScrollState,
  private val pendingFaceMatchAction: MutableState<((FilmFaceMatchMode) -> Unit)?>,
) {
  @Composable
  operator fun invoke() {
    Button(
      onClick = { onReviewPromptConfirmed(
        showGenerateReviewPrompt,
        model,
        context,
        scope,
        pageScrollState,
        pendingFaceMatchAction
      ) },
      colors =
        ButtonDefaults.buttonColors(
          containerColor = TextColorDefaults.accentColor()
        ),
      content = FilmApplicatorScreenContents.goToPrecheckButtonContent
    )
  }

  private companion object {
    /**
     * The mode is stored before detection starts, so a detection that reads the model's mode sees
     * the new one.
     */
    fun onFaceMatchModeSelected(
      model: FilmApplicatorViewModel,
      context: Context,
      scope: CoroutineScope,
      pageScrollState: ScrollState,
      selectedMode: FilmFaceMatchMode,
    ) {
      model.setFaceMatchMode(selectedMode)
      model.detectAllAvatarFaceReviews(context, false)
      // animateScrollTo suspends, so it runs in the caller's scope rather than inside the click
      // handler.
      scope.launch {
        pageScrollState.animateScrollTo(0)
      }
    }

    fun onReviewPromptConfirmed(
      showGenerateReviewPrompt: MutableState<Boolean>,
      model: FilmApplicatorViewModel,
      context: Context,
      scope: CoroutineScope,
      pageScrollState: ScrollState,
      pendingFaceMatchAction: MutableState<((FilmFaceMatchMode) -> Unit)?>,
    ) {
      // Cleared before the mode step, so the prompt closes no matter how runWithFaceMatchMode
      // proceeds.
      showGenerateReviewPrompt.value = false
      runWithFaceMatchMode(
        pendingFaceMatchAction = pendingFaceMatchAction,
        action = { mode ->
          onFaceMatchModeSelected(
            model,
            context,
            scope,
            pageScrollState,
            mode
          )
        }
      )
    }
  }
}
