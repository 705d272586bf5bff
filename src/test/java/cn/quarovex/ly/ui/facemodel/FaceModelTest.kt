package cn.quarovex.ly.ui.facemodel

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.quarovex.ly.MainActivity
import cn.quarovex.ly.TestBackend
import cn.quarovex.ly.util.FaceDetection
import cn.quarovex.ly.util.FaceDetector
import cn.quarovex.ly.util.FaceMaskMode
import cn.quarovex.ly.util.FaceModelLoader
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ui.OnnxSelectionState
import java.io.File

/** The face protection model place, with the tests' model that takes strongly red pixels for a face (resources/facemodel). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceModelTest {
    init {
        TestBackend.use()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context get() = rule.activity

    // The place opens from the film applicator's 去模型管理准备人脸保护模型.
    private fun showModelPlace() {
        rule.onNodeWithText("贴膜机").performClick()
        rule.onNodeWithText("去模型管理准备人脸保护模型").performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun alpha(bitmap: Bitmap, x: Int, y: Int) = bitmap.getPixel(x, y) ushr 24

    @Test
    fun sharedModelIsImportedAndFindsTheRedFace() {
        val model = File(context.cacheDir, "face_red.onnx")
        javaClass.getResourceAsStream("/facemodel/face_red.onnx")!!.use { input -> model.outputStream().use { input.copyTo(it) } }
        val share = Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(model))
        val start = context.intent
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(context, share)
        context.intent = start // the test rule finds its activity by this intent
        // Opening the tool prepares face protection, which takes the shared model.
        rule.onNodeWithText("贴膜机").performClick()
        rule.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // Ready: the button to the model place is gone.
            FaceModelLoader.isReady() && rule.onAllNodesWithText("去模型管理准备人脸保护模型").fetchSemanticsNodes().isEmpty()
        }
        assertNull(OnnxSelectionState.flow.value)

        // A red disc of radius 40 at (100, 80) on grey; the model sees it at 64×64.
        val photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888)
        Canvas(photo).apply {
            drawColor(Color.GRAY)
            drawCircle(100f, 80f, 40f, Paint().apply { color = Color.RED; isAntiAlias = true })
        }
        val precise = FaceDetector.detect(context, photo, FaceMaskMode.PRECISE)
        assertEquals(1, precise.faceCount)
        val mask = precise.mask!!
        assertEquals(listOf(200, 160), listOf(mask.width, mask.height))
        assertEquals(listOf(255, 255, 255, 0, 0), listOf(alpha(mask, 100, 80), alpha(mask, 66, 80), alpha(mask, 100, 114), alpha(mask, 146, 80), alpha(mask, 5, 5)))
        // RANGE protects an ellipse around the face's box grown by 15% (radius 52 here).
        val range = FaceDetector.detect(context, photo, FaceMaskMode.RANGE)
        assertEquals(1, range.faceCount)
        assertEquals(listOf(255, 255, 0), listOf(alpha(range.mask!!, 146, 80), alpha(range.mask!!, 100, 128), alpha(range.mask!!, 5, 5)))

        val grey = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        assertEquals(FaceDetection(null, 0), FaceDetector.detect(context, grey, FaceMaskMode.PRECISE))
    }

    @Test
    fun withoutModelLoadFailsWithTheMessage() {
        // Load comes first: it also drops a session another test's model left in this class loader.
        OnnxSelectionState.flow.value = null
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { FaceModelLoader.load(context) { _, _ -> } } }
        assertEquals("未导入人脸保护模型，请先在模型管理中导入 .onnx 模型", error.message)
        assertFalse(FaceModelLoader.isReady())
        assertThrows(IllegalStateException::class.java) { FaceDetector.detect(context, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), FaceMaskMode.PRECISE) }
        showModelPlace()
        rule.onNodeWithText("人脸保护模型：未导入").assertExists()
    }
}
