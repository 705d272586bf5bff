package cn.quarovex.ly.ui.filmapplicator

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import cn.quarovex.ly.MainActivity
import cn.quarovex.ly.TestBackend
import cn.quarovex.ly.util.FaceModelLoader
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/**
 * Face protection and face stickers, with the tests' model that takes strongly red pixels for a
 * face (resources/facemodel) and avatars with a red disc of radius 25 at their centre.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilmFaceProtectionTest : FilmScreenSteps {
    @get:Rule override val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic @BeforeClass fun backend() { TestBackend.use() }
        val FACE = Color.rgb(230, 30, 30)
    }

    @Before fun storage() {
        listOf(rule.activity.cacheDir, rule.activity.filesDir).forEach { ShadowStatFs.registerStats(it, 1 shl 20, 1 shl 20, 1 shl 20) }
        // The loader is one object per class loader: each test starts without a model.
        FaceModelLoader.modelFile(rule.activity).delete()
    }

    private val vm get() = ViewModelProvider(rule.activity)[FilmApplicatorViewModel::class.java]
    private val state get() = vm.state.value

    private fun image(name: String, draw: (Canvas) -> Unit): Uri {
        val file = File(rule.activity.cacheDir, name)
        val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun face(name: String) = image(name) {
        it.drawColor(Color.GRAY)
        it.drawCircle(50f, 50f, 25f, Paint().apply { color = FACE })
    }

    private fun model(): Uri {
        val file = File(rule.activity.cacheDir, "face_red.onnx")
        javaClass.getResourceAsStream("/facemodel/face_red.onnx")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    private fun answerPicker(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /** Opens 贴膜机 with the model shared into the app and [avatars] imported. */
    private fun openWithModel(vararg avatars: Uri) {
        runBlocking { FaceModelLoader.importModel(rule.activity, model()) }
        click("贴膜机")
        until { state.faceProtectionModelReady }
        click("添加更多头像")
        click("从文件选择")
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult
        val data = Intent().setData(avatars[0])
        if (avatars.size > 1) data.clipData = android.content.ClipData.newRawUri("", avatars[0]).apply { avatars.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        shadow.callOnActivityResult(request.requestCode, Activity.RESULT_OK, data)
        until { state.avatars.size == avatars.size }
    }

    private fun precheck(mode: String = "更大范围") {
        click("全检")
        clickInDialog(mode)
        runCatching { until { state.avatars.all { state.avatarFaceReviews[it.id]?.status == FaceReviewStatus.DETECTED } } }
            .onFailure { throw AssertionError("reviews=${state.avatarFaceReviews.values} status=${state.faceDetectStatus} ready=${state.faceProtectionModelReady} ${FaceModelLoader.isReady()}", it) }
    }

    private fun generateOne(): Bitmap {
        click("PNG 无损")
        click("生成合成图")
        until { !state.processing && state.resultFiles.size == 1 }
        return BitmapFactory.decodeFile(state.resultFiles.single().file.absolutePath)
    }

    private fun assertPixel(bitmap: Bitmap, x: Int, y: Int, color: Int) {
        val c = bitmap.getPixel(x, y)
        val diff = listOf(Color.red(c) - Color.red(color), Color.green(c) - Color.green(color), Color.blue(c) - Color.blue(color))
        assertTrue("pixel ($x,$y) = ${Integer.toHexString(c)}, expected ${Integer.toHexString(color)}", diff.all { abs(it) <= 4 })
    }

    @Test
    fun modelPlaceImportsTheModelThatProtectionUses() {
        click("贴膜机")
        showsText("未导入人脸保护模型")
        click("去模型管理准备人脸保护模型")
        showsText("人脸保护模型：未导入")
        click("导入模型")
        answerPicker(model())
        showsText("人脸保护模型：已就绪")
        rule.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)
        until { state.faceProtectionModelReady }
        rule.onNodeWithText("贴膜机").assertExists()
        assertEquals("", state.faceDetectStatus)
    }

    @Test
    fun withoutModelThePrecheckSaysSo() {
        click("贴膜机")
        click("添加更多头像")
        click("从文件选择")
        answerPicker(face("a1.png"))
        until { state.avatars.size == 1 }
        click("全检")
        clickInDialog("精准匹配")
        showsText("无法预检：人脸保护模型初始化失败")
        assertTrue(state.avatarFaceReviews.isEmpty())
    }

    @Test
    fun generatePromptsForThePrecheckWhichFindsOneFacePerAvatar() {
        openWithModel(face("a1.png"), face("a2.png"))
        click("生成合成图")
        showsText("先进行头像预检？")
        click("去预检")
        clickInDialog("精准匹配")
        until { state.avatars.all { state.avatarFaceReviews[it.id]?.status == FaceReviewStatus.DETECTED } }
        assertEquals(listOf(1, 1), state.avatars.map { state.avatarFaceReviews[it.id]!!.faceCount })
        assertEquals(FilmFaceMatchMode.PRECISE, state.faceMatchMode)
        assertEquals(2, rule.onAllNodesWithText("已检测").fetchSemanticsNodes().size)
    }

    @Test
    fun reviewEditorPaintAndEraseChangeTheMask() {
        openWithModel(face("a1.png"))
        precheck()
        val id = state.avatars.single().id
        click("看")
        until { state.reviewingAvatarId == id }
        fun mask() = FilmFaceMaskComposer.composeFaceProtectMask(100, 100, null, state.avatarManualFacePoints[id].orEmpty(), 0, 100)!!
        // A stroke across the middle of the canvas, which lies between the close button and the brush slider.
        fun stroke() {
            val top = rule.onNodeWithText("关闭").fetchSemanticsNode().boundsInRoot.bottom
            val bottom = rule.onNodeWithText("画笔大小").fetchSemanticsNode().boundsInRoot.top
            val dialog = rule.onNode(isDialog())
            val centre = Offset(dialog.fetchSemanticsNode().boundsInRoot.width / 2f, (top + bottom) / 2f - 20f)
            dialog.performTouchInput { swipe(centre - Offset(30f, 0f), centre + Offset(30f, 0f), 200) }
            rule.waitForIdle()
        }
        stroke()
        until { state.avatarManualFacePoints[id].orEmpty().isNotEmpty() }
        val painted = state.avatarManualFacePoints[id]!!.last()
        val x = painted.xPercent.toInt()
        val y = painted.yPercent.toInt()
        assertEquals(255, mask().getPixel(x, y) ushr 24)
        click("橡皮")
        stroke()
        until { state.avatarManualFacePoints[id]!!.any { it.editMode == ManualFaceEditMode.ERASE } }
        assertEquals(0, mask().getPixel(x, y) ushr 24)
        click("撤销")
        until { state.avatarManualFacePoints[id]!!.none { it.editMode == ManualFaceEditMode.ERASE } }
        assertEquals(255, mask().getPixel(x, y) ushr 24)
        click("应用保护")
        until { state.avatarFaceReviews[id]!!.confirmed }
    }

    @Test
    fun generatedResultsKeepTheWatermarkOffTheFace() {
        openWithModel(face("a1.png"))
        click("添加更多水印")
        click("从文件选择")
        answerPicker(image("blue.png") { it.drawColor(Color.BLUE) })
        until { state.wmImages.size == 1 }
        click("正片叠底", 1)
        // PRECISE: the feather (32 px) then stops short of the corner.
        precheck("精准匹配")
        val result = generateOne()
        assertPixel(result, 50, 50, FACE)
        assertPixel(result, 5, 5, Color.rgb(0, 0, 0x88))
    }

    @Test
    fun stickerLandsOnTheFace() {
        openWithModel(face("a1.png"))
        precheck()
        click("脸贴（可选，选择一张并配置）")
        click("选择脸贴图片")
        answerPicker(image("sticker.png") { it.drawColor(Color.BLUE) })
        showsText("更换图片")
        click("混合模式：覆盖")
        rule.onAllNodes(hasText("标准") and hasAnyAncestor(isPopup()))[0].performSemanticsAction(SemanticsActions.OnClick)
        click("应用")
        until { state.faceStickerImage != null && state.faceStickerSettings.blendMode == "source-over" }
        val result = generateOne()
        assertPixel(result, 50, 50, Color.BLUE)
        assertPixel(result, 50, 28, FACE)
        assertPixel(result, 5, 5, Color.GRAY)
    }
}
