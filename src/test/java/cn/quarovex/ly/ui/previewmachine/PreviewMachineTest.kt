/*
 * Drives the preview tool through MainActivity's Compose screen under Robolectric with native
 * graphics, using PNG files it draws into the cache directory as the template, photos, watermark
 * and background. Before each test, openTool opens the tool, takes the activity-scoped
 * PreviewMachineViewModel and resets it. Pictures are fed in by clicking a section's "操作" button
 * and answering the recorded activity-for-result with their URIs. Results are awaited by polling
 * vm.state while idling the main looper. Generated pages are decoded from the first result page
 * file and checked pixel by pixel within a colour tolerance.
 */
package cn.quarovex.ly.ui.previewmachine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Downloads
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import cn.quarovex.ly.MainActivity
import cn.quarovex.ly.TestBackend
import cn.quarovex.ly.util.LicenseManager
import library.ResourceLibrary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The preview machine run from the app's start, on a template with two windows and two photos the test draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewMachineTest {
    /**
     * Kotlin runs initializers in declaration order, so this call comes before the rule below is
     * built and before it launches MainActivity.
     */
    init {
        TestBackend.use()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private lateinit var vm: PreviewMachineViewModel
    /**
     * Read on every access, so it always gives the activity the rule holds at that moment.
     */
    private val context get() = rule.activity

    private fun image(name: String, width: Int, height: Int, draw: (Int, Int) -> Int): Uri {
        // Pixels are filled row by row, with index i mapping to x = i % width and y = i / width;
        // in a 400-wide image, index 401 is x 1, y 1.
        val bitmap = Bitmap.createBitmap(IntArray(width * height) { draw(it % width, it / width) }, width, height, Bitmap.Config.ARGB_8888)
        val file = File(context.cacheDir, "$name.png")
        // PNG keeps the alpha channel, so the template's transparent windows survive the trip
        // through the file.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    // 400×200 white template with two 100×100 transparent windows at x 40..140 and 260..360, y 50..150.
    private val template by lazy {
        image("template", 400, 200) { x, y -> if (y in 50 until 150 && (x in 40 until 140 || x in 260 until 360)) 0 else Color.WHITE }
    }
    private val red by lazy { image("red", 100, 100) { _, _ -> Color.RED } }
    private val blue by lazy { image("blue", 100, 100) { _, _ -> Color.BLUE } }

    // The main looper is run while waiting: the view model's work hands results back on Main.
    private fun until(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Reads the latest state value on each poll.
     */
    private fun waitFor(condition: (PreviewMachineState) -> Boolean) = until { condition(vm.state.value) }

    @Before
    fun openTool() {
        rule.onNodeWithText("预览机").performClick()
        rule.waitForIdle()
        // Taken from the activity's ViewModelStore once the tool is open; resetToDefaults matters
        // because settings persist across instances, as the persistence test below shows.
        vm = ViewModelProvider(rule.activity)[PreviewMachineViewModel::class.java]
        vm.resetToDefaults()
    }

    /** Answers the system picker that the n-th section's button opened. */
    private fun pickThrough(section: Int, vararg uris: Uri) {
        // The index counts from zero among all nodes labelled "操作"; as the callers use it, 1 is
        // the template, 2 photos, 3 the watermark and 4 the background.
        rule.onAllNodesWithText("操作")[section].performScrollTo().performClick()
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Robolectric records activities started for result instead of running them; this takes
        // the one the click just started.
        val started = shadow.nextStartedActivityForResult
        // The first URI is always the data; when there are several, they also go into ClipData,
        // the form Android uses for multiple picks.
        val data = Intent().setData(uris.first())
        if (uris.size > 1) {
            // newRawUri already holds uris[0], so only the rest are added; two URIs give a
            // ClipData of two items.
            data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) } }
        }
        // Hands RESULT_OK back to the activity for the recorded intent, which runs the app's
        // result callback.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    private fun loadTemplateAndPhotos() {
        pickThrough(1, template)
        // Regions are detected off the test thread, so the test waits for both windows before it
        // loads photos.
        waitFor { it.regions.size == 2 }
        pickThrough(2, red, blue)
        waitFor { it.photos.size == 2 }
    }

    private fun generatedPage(): Bitmap {
        rule.onNodeWithText("生成预览").performScrollTo().performClick()
        // Waits until processing has ended and at least one page file exists; only the first page
        // is decoded.
        waitFor { !it.processing && it.resultPageFiles.isNotEmpty() }
        return BitmapFactory.decodeFile(vm.state.value.resultPageFiles.first().path)
    }

    /**
     * Compares the red, green and blue bytes (shifts 16, 8 and 0) and ignores alpha; each must
     * differ by under 40, so 0xFFFF0000 against 0xFFE81010 passes with 23, 16 and 16.
     */
    private fun near(expected: Int, actual: Int) =
        assertTrue("expected %08x got %08x".format(expected, actual),
            listOf(16, 8, 0).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) < 40 })

    @Test
    fun templateRegionsAreFoundAndSettingsApply() {
        pickThrough(1, template)
        waitFor { it.regions.size == 2 }
        // The left edges match the windows' starting x, 40 and 260; they are sorted, so detection
        // order does not matter.
        assertEquals(listOf(40, 260), vm.state.value.regions.map { it.bounds.left }.sorted())
        // The window covers x 40..139, yet the expected bounds are 101 wide, one pixel more than
        // the window.
        assertEquals(101, vm.state.value.regions.first().bounds.width())
        vm.setForceSingleRegion(true)
        waitFor { it.regions.size == 1 }
        // A single forced region spans both windows, 360 − 40 + 1 = 321 wide.
        assertEquals(321, vm.state.value.regions.first().bounds.width())
        vm.setForceSingleRegion(false)
        waitFor { it.regions.size == 2 }
        // Each window holds about 10 000 pixels, half the 20 000 minimum, so redetection keeps
        // neither.
        vm.setMinArea(20_000)
        vm.redetectRegions()
        waitFor { it.regions.isEmpty() }
    }

    @Test
    fun photosAreAddedReorderedRemovedAndCleared() {
        pickThrough(2, red, blue)
        waitFor { it.photos.size == 2 }
        // A row of two keeps four columns: a photo takes a quarter of the grid, not half.
        val photo = vm.state.value.photos.first().uri.lastPathSegment!!
        // A photo cell is found by its content description, the URI's last segment, such as
        // "red.png".
        val cell = rule.onNodeWithContentDescription(photo).fetchSemanticsNode().size.width
        // A width under a third of the root matches the quarter-width cell; a width above zero
        // shows the cell was laid out.
        assertTrue("$cell", cell in 1 until rule.onRoot().fetchSemanticsNode().size.width / 3)
        val first = vm.state.value.photos.first()
        // Moving index 0 to 1 swaps the two photos, so the first photo's id is now at index 1.
        vm.movePhoto(0, 1)
        assertEquals(first.id, vm.state.value.photos[1].id)
        vm.removePhoto(first.id)
        assertEquals(1, vm.state.value.photos.size)
        rule.onNodeWithText("清空").performScrollTo().performClick()
        waitFor { it.photos.isEmpty() }
    }

    @Test
    fun generatedPageHasPhotosInWindowsAndBrowses() {
        loadTemplateAndPhotos()
        val page = generatedPage()
        assertEquals(400, page.width)
        // Pixel (90,100) lies inside the left window, (310,100) inside the right one, and
        // (200,100) on the white between them.
        near(Color.RED, page.getPixel(90, 100))
        near(Color.BLUE, page.getPixel(310, 100))
        near(Color.WHITE, page.getPixel(200, 100))
        vm.setPreviewIndex(0)
        waitFor { it.previewFullBitmap != null && it.previewIndex == 0 }
        // A run that fails leaves no recycled page thumbnail in the state.
        vm.state.value.photos.forEach { File(it.uri.path!!).delete() }
        rule.onNodeWithText("生成预览").performScrollTo().performClick()
        waitFor { !it.processing && it.errorMsg != null }
        // Advances the main looper's clock by two seconds, so delayed main-thread work runs before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(vm.state.value.resultThumbnails.none { it.isRecycled })
    }

    @Test
    fun backgroundShowsInTheWindowWithoutPhoto() {
        pickThrough(1, template)
        waitFor { it.regions.size == 2 }
        pickThrough(2, red)
        waitFor { it.photos.size == 1 }
        // Pink left half, green right half: fitted into the empty right window, its x 300 is pink;
        // as the page's backdrop, green.
        pickThrough(4, image("background", 400, 200) { x, _ -> if (x < 200) Color.MAGENTA else Color.GREEN })
        waitFor { it.backgroundBitmap != null }
        val page = generatedPage()
        near(Color.RED, page.getPixel(90, 100))
        near(Color.MAGENTA, page.getPixel(300, 100))
        near(Color.WHITE, page.getPixel(200, 100))
        // The setting takes effect on the next run, so the page is generated again before it is
        // checked.
        vm.setUseBackgroundAsRegionFill(false)
        near(Color.GREEN, generatedPage().getPixel(300, 100))
    }

    @Test
    fun watermarkIsDrawnWhereSet() {
        loadTemplateAndPhotos()
        pickThrough(3, image("mark", 10, 10) { _, _ -> Color.GREEN })
        waitFor { it.watermarkBitmap != null && it.watermarkEnabled }
        vm.setWatermarkScope(PreviewWatermarkScope.TRANSPARENT_REGIONS)
        vm.setWatermarkBlendMode(PreviewWatermarkBlendMode.NORMAL)
        // Full opacity and normal blending make the green mark come out as plain green in the
        // checked pixels.
        vm.setWatermarkOpacity(1f)
        val page = generatedPage()
        // With TRANSPARENT_REGIONS, x 90 inside the window is green and x 200 outside it stays
        // white; FULL then reaches x 200 as well.
        near(Color.GREEN, page.getPixel(90, 100))
        near(Color.WHITE, page.getPixel(200, 100))
        vm.setWatermarkScope(PreviewWatermarkScope.FULL)
        near(Color.GREEN, generatedPage().getPixel(200, 100))
        vm.removeWatermark()
        near(Color.WHITE, generatedPage().getPixel(200, 100))
    }

    @Test
    fun draggingMovesThePhotoInTheRerenderedPage() {
        // 200×100 photo, red left half, green right half: in a 100×100 window it overflows by 50 px a side.
        pickThrough(1, template)
        waitFor { it.regions.size == 2 }
        // Three photos for two windows, which gives two pages and the notice waited out below.
        vm.addPhotos(context, listOf(image("halves", 200, 100) { x, _ -> if (x < 100) Color.RED else Color.GREEN }, blue, red))
        waitFor { it.photos.size == 3 }
        // The 200-px photo loses 50 px on each side, so the window at x 40..139 shows photo x
        // 50..149; page x 120 shows photo x 130, in the green half.
        near(Color.GREEN, generatedPage().getPixel(120, 100))
        // The second page is shown first: the drag below must reach the page shown then.
        for (page in listOf(1, 0)) {
            vm.setPreviewIndex(page)
            waitFor { it.previewFullBitmap != null && it.previewIndex == page }
        }
        // The notice of two pages is waited out: its snackbar lies over the page.
        waitFor { it.noticeMsg == null }
        // A drag to the right inside the left window, on the page shown on screen.
        rule.onNodeWithContentDescription("预览页").performScrollTo().performTouchInput {
            // Swipes across the node's middle from 20% to 50% of its width over 400 ms, a drag to
            // the right.
            swipe(Offset(width * 0.2f, height * 0.5f), Offset(width * 0.5f, height * 0.5f), 400)
        }
        until {
            // Polls the rewritten first page until x 120 turns red (red above 200, green below
            // 60), which shows the photo moved right.
            BitmapFactory.decodeFile(vm.state.value.resultPageFiles.first().path)?.getPixel(120, 100)?.let { Color.red(it) > 200 && Color.green(it) < 60 } == true
        }
    }

    @Test
    fun annotationAndAdvancedBackgroundChangeThePage() {
        loadTemplateAndPhotos()
        // y 0.92 on the 200-high page is row 184, inside the rows checked below.
        vm.setAnnotations(model.AnnotationBundle(items = listOf(model.Annotation(text = "TEXT", y = 0.92f, style = model.AnnotationStyle(textSize = 0.3f)))))
        val page = generatedPage()
        // Passes if any pixel in x 150..249, y 160..199 has red below 100; the white page has red
        // 255, so only the drawn text can pass this check.
        assertTrue((150 until 250).any { x -> (160 until 200).any { y -> Color.red(page.getPixel(x, y)) < 100 } })
        vm.loadBackground(context, blue)
        waitFor { it.backgroundThumbnail != null }
        vm.removeBackground()
        // The removal is checked at once, without waiting.
        assertEquals(null, vm.state.value.backgroundBitmap)
        vm.setAdvancedBackgroundEnabled(true)
        vm.setOutputScale(200)
        val advanced = generatedPage()
        // The page takes the first photo's size times the output scale.
        assertEquals(200, advanced.width)
        assertEquals(200, advanced.height)
    }

    @Test
    fun changesFromBackgroundWorkSurviveDetectionAndGeneration() {
        // A 1280×640 template, the largest that is detected unscaled, with two transparent windows.
        pickThrough(1, image("large", 1280, 640) { x, y -> if (y in 160 until 480 && (x in 128 until 448 || x in 832 until 1152)) 0 else Color.WHITE })
        waitFor { it.regions.size == 2 }
        pickThrough(2, red, blue)
        waitFor { it.photos.size == 2 }
        val mark = image("mark", 10, 10) { _, _ -> Color.GREEN }
        // Runs three rounds, each starting loads, detection and generation close together.
        repeat(3) {
            vm.removeWatermark()
            vm.removeBackground()
            // Both pictures load on background threads while the regions are detected again and
            // a run of 生成预览 starts; notices are cleared as the snackbar does.
            rule.onNodeWithText("重新识别").performScrollTo().performClick()
            vm.loadWatermark(context, mark)
            vm.loadBackground(context, blue)
            rule.onNodeWithText("生成预览").performScrollTo().performClick()
            until {
                vm.clearNotice()
                // clearNotice runs on every poll, so no notice stays up while the test waits.
                vm.state.value.let { !it.processing && it.watermarkThumbnail != null && it.watermarkEnabled && it.backgroundThumbnail != null }
            }
            // A load or detection that ended after the run cleared its pages; the next run makes them again.
            generatedPage()
            // There is exactly one page, because two photos fill the two windows.
            assertEquals(1, vm.state.value.resultPageFiles.size)
        }
        // performScrollTo fails when no node has this label, so the watermark switch must still be
        // on screen.
        rule.onNodeWithText("启用水印").performScrollTo()
    }

    @Test
    fun configRoundTripsThroughTheLibrary() {
        pickThrough(1, template)
        waitFor { it.regions.size == 2 }
        vm.setWatermarkScale(150)
        vm.setAlphaThreshold(90)
        rule.onNodeWithText("导出配置").performScrollTo().performClick()
        rule.onNodeWithText("导出到本地存储").performClick()
        // The device export lands in Downloads through MediaStore.
        until { context.contentResolver.query(Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)?.use { it.count > 0 } == true }
        assertEquals(null, vm.state.value.errorMsg)
        rule.onNodeWithText("导出配置").performScrollTo().performClick()
        rule.onNodeWithText("导出到资源库").performClick()
        until { rule.onAllNodesWithText("保存").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("保存").performClick()
        // Polls the resource library until a file ending in .xtylj, the saved config, appears.
        until { ResourceLibrary.list(context).any { it.path.endsWith(".xtylj") } }
        vm.setWatermarkScale(100)
        vm.setAlphaThreshold(128)
        // Both settings change and the template is dropped, so the import must bring back all
        // three.
        vm.removeTemplate()
        assertEquals(100, vm.state.value.watermarkScale)
        val saved = ResourceLibrary.list(context).first { it.path.endsWith(".xtylj") }
        rule.onNodeWithText("导入配置").performScrollTo().performClick()
        rule.onNodeWithText("从素材库选择").performClick()
        rule.onNodeWithText(saved.name).performClick()
        // Waits until the import has reloaded the template and processing has ended.
        waitFor { it.templateBitmap != null && !it.processing }
        assertEquals(150, vm.state.value.watermarkScale)
        assertEquals(90, vm.state.value.alphaThreshold)
        assertEquals(2, vm.state.value.regions.size)
        // A config written without the export mode loads too, keeping the current mode.
        File(saved.path).run { writeText(readText().replace(Regex(",\"exportMode\":\"\\w+\""), "")) }
        vm.setWatermarkScale(100)
        rule.onNodeWithText("导入配置").performScrollTo().performClick()
        rule.onNodeWithText("从素材库选择").performClick()
        rule.onNodeWithText(saved.name).performClick()
        // The scale returning to 150 shows that the edited file was read.
        waitFor { !it.processing && it.watermarkScale == 150 }
        assertEquals(null, vm.state.value.errorMsg)
    }

    @Test
    fun settingsPersistAndResetRestoresDefaults() {
        vm.setWatermarkScale(170)
        vm.setExportPrefix("batch")
        vm.setAnnotations(model.AnnotationBundle(items = listOf(model.Annotation(text = "caption"))))
        // A new view model on the same application reads back what the first one stored.
        val restarted = PreviewMachineViewModel(rule.activity.application)
        assertEquals(170, restarted.state.value.watermarkScale)
        assertEquals("batch", restarted.state.value.exportPrefix)
        assertEquals("caption", restarted.state.value.annotations.items.single().text)
        // The reset must change both the live model and the stored settings, as the new instance
        // created afterwards shows.
        rule.onNodeWithText("恢复默认设置").performScrollTo().performClick()
        assertEquals(100, vm.state.value.watermarkScale)
        assertEquals(100, PreviewMachineViewModel(rule.activity.application).state.value.watermarkScale)
    }

    @Test
    fun saveAndShareShowTheLicenceRefusal() {
        loadTemplateAndPhotos()
        generatedPage()
        // The expected text comes from LicenseManager's own message for this feature key, not a
        // fixed string.
        val refusal = LicenseManager.getRemainingMessage("preview_machine")
        for (button in listOf("保存到相册", "分享图片", "分享 ZIP")) {
            // onLast takes the last node with the label when several match.
            rule.onAllNodesWithText(button).onLast().performScrollTo().performClick()
            // Each button's refusal must appear and then disappear before the next button is
            // pressed.
            until { rule.onAllNodesWithText(refusal).fetchSemanticsNodes().isNotEmpty() }
            until { rule.onAllNodesWithText(refusal).fetchSemanticsNodes().isEmpty() }
        }
    }
}
