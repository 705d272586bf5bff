/*
 * Holds eleven values, each built once when the object initializes by passing one
 * FaceReviewEditorContent instance, false and a fixed integer to a_2; callers read these fields
 * instead of creating new instances.
 */
package cn.quarovex.ly.ui.filmapplicator

import S7.e_2
import c0.a_2

// Composable lambdas of the face review editor dialog, wrapped once and shared.
object `ComposableSingletons$FaceReviewEditorDialogKt` {
    internal val lambda_1: e_2 = a_2(FaceReviewEditorContent1.INSTANCE, false, 1768520537)
    internal val lambda_2: e_2 = a_2(FaceReviewEditorContent4.INSTANCE, false, 1772441360)
    internal val lambda_3: e_2 = a_2(FaceReviewEditorContent5.INSTANCE, false, 1186298769)
    internal val lambda_4: e_2 = a_2(FaceReviewEditorContent6.INSTANCE, false, -681226672)
    internal val lambda_5: e_2 = a_2(FaceReviewEditorContent7.INSTANCE, false, -1208283065)
    internal val lambda_6: e_2 = a_2(FaceReviewEditorContent8.INSTANCE, false, -1850597240)
    internal val lambda_7: e_2 = a_2(FaceReviewEditorContent9.INSTANCE, false, 1271375971)
    internal val lambda_8: e_2 = a_2(FaceReviewEditorContent10.INSTANCE, false, 527292826)
    internal val lambda_9: e_2 = a_2(FaceReviewEditorContent11.INSTANCE, false, -1820133158)
    /**
     * Lambda numbers do not follow class numbers: lambda_2 through lambda_9 wrap Content4 through
     * Content11, while lambda_10 and lambda_11 wrap Content2 and Content3.
     */
    internal val lambda_10: e_2 = a_2(FaceReviewEditorContent2.INSTANCE, false, 375502929)
    internal val lambda_11: e_2 = a_2(FaceReviewEditorContent3.INSTANCE, false, 2118624757)
}
