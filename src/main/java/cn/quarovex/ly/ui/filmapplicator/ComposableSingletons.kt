package cn.quarovex.ly.ui.filmapplicator

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// Shared composable lambda instances used by the film applicator screen.
/**
 * Each val is built once, when the object is first accessed, and every later read returns that
 * same instance. lambda1 of the compiled screen, a row content, is not among the recovered pieces.
 */
internal object ComposableSingletonsFilmApplicatorScreen {
  /**
   * Field numbers and target numbers do not line up: lambda2 wraps Composable12 and lambda10 wraps
   * Composable2. Check each target by its reference, not by the field name.
   */
  internal val lambda2: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable12(this) }

  /**
   * Only lambda3, lambda4, lambda7, lambda31 and lambda32 have no RowScope receiver; every other
   * entry is a button content. Each wrapped function must fit the slot its field is passed to.
   */
  internal val lambda3: @Composable () -> Unit = { FilmApplicatorScreenComposable23() }

  internal val lambda4: @Composable () -> Unit = { ComposableSingletonsFilmApplicatorScreenKt28() }

  internal val lambda5: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt29(this) }

  internal val lambda6: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt30(this) }

  internal val lambda7: @Composable () -> Unit = { ComposableSingletonsFilmApplicatorScreenKt31() }

  internal val lambda8: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt32(this) }

  internal val lambda9: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt33(this) }

  internal val lambda10: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable2(this) }

  internal val lambda11: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt3(this) }

  internal val lambda12: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt4(this) }

  internal val lambda13: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt5(this) }

  internal val lambda14: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt6(this) }

  internal val lambda15: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt7(this) }

  internal val lambda16: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt8(this) }

  internal val lambda17: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt9(this) }

  internal val lambda18: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable10(this) }

  internal val lambda19: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable11(this) }

  internal val lambda20: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable13(this) }

  internal val lambda21: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable14(this) }

  internal val lambda22: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable15(this) }

  internal val lambda23: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable16(this) }

  internal val lambda24: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable17(this) }

  internal val lambda25: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable18(this) }

  internal val lambda26: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable19(this) }

  internal val lambda27: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable20(this) }

  internal val lambda28: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable21(this) }

  internal val lambda29: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable22(this) }

  internal val lambda30: @Composable RowScope.() -> Unit = { FilmApplicatorScreenComposable24(this) }

  internal val lambda31: @Composable () -> Unit = { ComposableSingletonsFilmApplicatorScreenKt25() }

  internal val lambda32: @Composable () -> Unit = { ComposableSingletonsFilmApplicatorScreenKt26() }

  internal val lambda33: @Composable RowScope.() -> Unit = { ComposableSingletonsFilmApplicatorScreenKt27(this) }
}
