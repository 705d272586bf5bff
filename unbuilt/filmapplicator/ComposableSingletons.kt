/*
 * Keeps 33 composable lambda wrappers as fields of one Kotlin object, so each is built once, when
 * the object is first accessed, and then shared by every caller. Each field wraps a reference to
 * one FilmApplicatorScreenLambda function, passes false and passes its own integer constant. Field
 * numbers do not follow function suffixes, so match callers by field name, not by number. Five
 * fields are typed ComposeFunction2 and the other twenty-eight ComposableFunction.
 */
package cn.quarovex.ly.ui.filmapplicator

import functions.ComposableFunction
import functions.ComposeFunction2
import runtime.ComposableLambdaImpl

// Shared composable lambda instances used by the film applicator screen.
internal object `ComposableSingletons$FilmApplicatorScreenKt` {
  /**
   * Field and function numbers agree only here and at lambda_33; in every other field they differ.
   */
  internal val lambda_1: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda1,
      false, 1338513061)

  /**
   * lambda_2 wraps FilmApplicatorScreenLambda12, not Lambda2, which lambda_10 wraps further down.
   */
  internal val lambda_2: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda12,
      false, -540415063)

  /**
   * This is the first of five ComposeFunction2 fields, along with lambda_4, lambda_7, lambda_31
   * and lambda_32, and callers receive that declared type rather than ComposableFunction.
   */
  internal val lambda_3: ComposeFunction2 = ComposableLambdaImpl(::FilmApplicatorScreenLambda23,
      false, -578580295)

  internal val lambda_4: ComposeFunction2 = ComposableLambdaImpl(::FilmApplicatorScreenLambda28,
      false, -1540205510)

  /**
   * lambda_5 through lambda_9 wrap Lambda29 through Lambda33 in order, the five highest suffixes.
   */
  internal val lambda_5: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda29,
      false, -291589682)

  internal val lambda_6: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda30,
      false, -2055252526)

  internal val lambda_7: ComposeFunction2 = ComposableLambdaImpl(::FilmApplicatorScreenLambda31,
      false, -77334814)

  internal val lambda_8: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda32,
      false, 480486900)

  internal val lambda_9: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda33,
      false, 1370924174)

  /**
   * From here lambda_10 through lambda_19 wrap Lambda2 through Lambda11, so the function suffix is
   * the field number minus eight.
   */
  internal val lambda_10: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda2,
      false, 1313538768)

  internal val lambda_11: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda3,
      false, 1596279479)

  internal val lambda_12: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda4,
      false, -1691090057)

  internal val lambda_13: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda5,
      false, 126993248)

  internal val lambda_14: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda6,
      false, -1118914689)

  internal val lambda_15: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda7,
      false, 46180899)

  internal val lambda_16: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda8,
      false, -1597767870)

  internal val lambda_17: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda9,
      false, -582769396)

  internal val lambda_18: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda10,
      false, -1754980108)

  internal val lambda_19: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda11,
      false, -1489163488)

  /**
   * Lambda12 is skipped because lambda_2 holds it, so lambda_20 through lambda_29 wrap Lambda13
   * through Lambda22.
   */
  internal val lambda_20: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda13,
      false, -1706170943)

  internal val lambda_21: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda14,
      false, 519808856)

  internal val lambda_22: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda15,
      false, -432570300)

  internal val lambda_23: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda16,
      false, -1325833542)

  internal val lambda_24: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda17,
      false, -2092491875)

  internal val lambda_25: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda18,
      false, 346941211)

  internal val lambda_26: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda19,
      false, -1102156410)

  internal val lambda_27: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda20,
      false, 858403592)

  internal val lambda_28: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda21,
      false, -1973846977)

  internal val lambda_29: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda22,
      false, 1613780709)

  /**
   * Lambda23 is skipped for the same reason: lambda_3 already wraps it.
   */
  internal val lambda_30: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda24,
      false, 1461003105)

  internal val lambda_31: ComposeFunction2 = ComposableLambdaImpl(::FilmApplicatorScreenLambda25,
      false, 813982801)

  internal val lambda_32: ComposeFunction2 = ComposableLambdaImpl(::FilmApplicatorScreenLambda26,
      false, -1124556496)

  /**
   * Across all 33 fields each suffix from 1 to 33 is wrapped exactly once, and no integer constant
   * repeats. A new entry that reuses neither a suffix nor a constant keeps that pattern.
   */
  internal val lambda_33: ComposableFunction = ComposableLambdaImpl(::FilmApplicatorScreenLambda27,
      false, -648853237)
}
