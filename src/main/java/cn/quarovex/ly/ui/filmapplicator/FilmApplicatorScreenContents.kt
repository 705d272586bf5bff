/*
 * Holds one lambda for each dialog or button slot of the screen, and each lambda forwards to the
 * composable function with the matching capitalised name. Button entries hand their RowScope
 * receiver on as an ordinary argument, while the dialog title and text entries take nothing.
 * Because the object stores one instance of each, a caller passes the same lambda object to its
 * slot on every recomposition instead of building a new one.
 */
package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances used by the film applicator screen.
/**
 * Each val is built once, when the object is first accessed, and every later read returns that
 * same instance.
 */
internal object FilmApplicatorScreenContents {
  /**
   * Here `this` is the RowScope that the calling slot provides, handed on as a plain argument, so
   * the wrapped function must take a RowScope parameter.
   */
  internal val exitCancelButtonContent: @Composable RowScope.() -> Unit = { ExitCancelButtonContent(this) }

  /**
   * Only exitDialogTitle, exitDialogText, precheckPromptTitle, faceMatchDialogTitle and
   * faceMatchDialogText have no RowScope receiver; every other
   * entry is a button content. Each wrapped function must fit the slot its field is passed to.
   */
  internal val exitDialogTitle: @Composable () -> Unit = { ExitDialogTitle() }

  /**
   * A plain composable with no receiver, so it fits a dialog's title or text slot rather than a
   * button's row-content slot.
   */
  internal val exitDialogText: @Composable () -> Unit = { ExitDialogText() }

  /**
   * The button entries from here on all share one shape: a RowScope-receiver lambda that only
   * forwards. Changing what a button shows means changing the function it names, not this object.
   */
  internal val goToPrecheckButtonContent: @Composable RowScope.() -> Unit = { GoToPrecheckButtonContent(this) }

  internal val forceStartButtonContent: @Composable RowScope.() -> Unit = { ForceStartButtonContent(this) }

  internal val precheckPromptTitle: @Composable () -> Unit = { PrecheckPromptTitle() }

  internal val clearAvatarsButtonContent: @Composable RowScope.() -> Unit = { ClearAvatarsButtonContent(this) }

  internal val checkAllButtonContent: @Composable RowScope.() -> Unit = { CheckAllButtonContent(this) }

  internal val viewFirstButtonContent: @Composable RowScope.() -> Unit = { ViewFirstButtonContent(this) }

  internal val firstFailedButtonContent: @Composable RowScope.() -> Unit = { FirstFailedButtonContent(this) }

  internal val recheckFailedButtonContent: @Composable RowScope.() -> Unit = { RecheckFailedButtonContent(this) }

  internal val firstUncheckedButtonContent: @Composable RowScope.() -> Unit = { FirstUncheckedButtonContent(this) }

  internal val recheckAndViewButtonContent: @Composable RowScope.() -> Unit = { RecheckAndViewButtonContent(this) }

  internal val addAvatarsButtonContent: @Composable RowScope.() -> Unit = { AddAvatarsButtonContent(this) }

  internal val addWatermarksButtonContent: @Composable RowScope.() -> Unit = { AddWatermarksButtonContent(this) }

  internal val overlaySettingsButtonContent: @Composable RowScope.() -> Unit = { OverlaySettingsButtonContent(this) }

  internal val modelManagerButtonContent: @Composable RowScope.() -> Unit = { ModelManagerButtonContent(this) }

  internal val generateButtonContent: @Composable RowScope.() -> Unit = { GenerateButtonContent(this) }

  /**
   * Each val is a stored instance, so two reads compare equal with ===. That is what lets a slot
   * see an unchanged argument across recompositions.
   */
  internal val cancelSelectionButtonContent: @Composable RowScope.() -> Unit = { CancelSelectionButtonContent(this) }

  internal val selectAllButtonContent: @Composable RowScope.() -> Unit = { SelectAllButtonContent(this) }

  internal val saveToLibraryButtonContent: @Composable RowScope.() -> Unit = { SaveToLibraryButtonContent(this) }

  internal val clearResultsButtonContent: @Composable RowScope.() -> Unit = { ClearResultsButtonContent(this) }

  internal val importConfigButtonContent: @Composable RowScope.() -> Unit = { ImportConfigButtonContent(this) }

  internal val exportConfigButtonContent: @Composable RowScope.() -> Unit = { ExportConfigButtonContent(this) }

  internal val exportToDeviceButtonContent: @Composable RowScope.() -> Unit = { ExportToDeviceButtonContent(this) }

  internal val exportToLibraryButtonContent: @Composable RowScope.() -> Unit = { ExportToLibraryButtonContent(this) }

  internal val exportDialogCancelButtonContent: @Composable RowScope.() -> Unit = { ExportDialogCancelButtonContent(this) }

  internal val rangeModeButtonContent: @Composable RowScope.() -> Unit = { RangeModeButtonContent(this) }

  internal val preciseModeButtonContent: @Composable RowScope.() -> Unit = { PreciseModeButtonContent(this) }

  internal val faceMatchDialogTitle: @Composable () -> Unit = { FaceMatchDialogTitle() }

  internal val faceMatchDialogText: @Composable () -> Unit = { FaceMatchDialogText() }

  /**
   * Declaration order has no effect, because no initializer in this object reads another val.
   */
  internal val overlaySettingsDoneButtonContent: @Composable RowScope.() -> Unit = { OverlaySettingsDoneButtonContent(this) }
}
