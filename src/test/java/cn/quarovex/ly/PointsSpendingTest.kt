package cn.quarovex.ly

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import cn.alvilio.tiaozhan.wxapi.WXPayEntryActivity
import cn.quarovex.ly.ui.community.CommunityPromoteApi
import cn.quarovex.ly.ui.mall.MallApi
import cn.quarovex.ly.ui.pay.PayCallbackHolder
import cn.quarovex.ly.ui.pay.PayResultCallback
import cn.quarovex.ly.ui.profile.PointsApi
import cn.quarovex.ly.util.AiDrawingManager
import cn.quarovex.ly.util.AuthManager
import cn.quarovex.ly.util.CommunityPublishRequest
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointsSpendingTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun backend() {
            TestBackend.use()
        }
    }

    private val server = TestBackend.server
    private val app = ApplicationProvider.getApplicationContext<WatermarkToolsApp>()

    @Before
    fun loggedOut() {
        AuthManager.logout()
    }

    private fun download(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute()

    private suspend fun topUp(points: Int) = AiDrawingManager.redeemPointCode(server.issuePointCode(points)).getOrThrow()

    @Test
    fun checkInCentreAndLedger() = runBlocking {
        assertEquals("请先登录", PointsApi.fetchSummary().exceptionOrNull()?.message)
        server.signIn()
        assertFalse(PointsApi.fetchSummary().getOrThrow().checkin!!.checked_today)
        val first = PointsApi.checkIn().getOrThrow()
        assertEquals(1, first.streak)
        assertEquals(5, first.reward)
        val again = PointsApi.checkIn().getOrThrow()
        assertTrue(again.already_checked)
        assertEquals(0, again.reward)
        assertEquals(5, PointsApi.fetchSummary().getOrThrow().balance)

        val centre = PointsApi.fetchCheckinCenter(limit = 31).getOrThrow()
        assertEquals(1, centre.month_days)
        assertEquals(1, centre.checkedDateMap()[centre.today]!!.streak)
        val ledger = PointsApi.fetchLedger().getOrThrow()
        assertEquals(listOf(5 to 5), ledger.items!!.map { it.amount to it.balance_after })
        assertEquals(0, PointsApi.fetchLedger(direction = "expense").getOrThrow().total)
    }

    @Test
    fun aiDrawingFromPointCodeToCommunityWork() = runBlocking {
        assertEquals("请先登录", AiDrawingManager.fetchBootstrap().exceptionOrNull()?.message)
        server.signIn()
        val code = server.issuePointCode(100)
        assertEquals(100, AiDrawingManager.redeemPointCode(code).getOrThrow().balance_after)
        assertEquals("该兑换码已被使用", AiDrawingManager.redeemPointCode(code).exceptionOrNull()?.message)
        val bootstrap = AiDrawingManager.fetchBootstrap().getOrThrow()
        assertEquals(100, bootstrap.points_balance)

        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val uris = (1..5).map { Uri.parse("content://media/external/images/media/$it") }
        uris.forEach { shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(png)) }
        assertTrue(AiDrawingManager.imageUrisToReferenceUrls(uris, app).exceptionOrNull()!!.message!!.startsWith("最多只能添加 4 张垫图"))
        val references = AiDrawingManager.imageUrisToReferenceUrls(uris.take(1), app).getOrThrow()
        assertTrue(references.single().startsWith("data:image/jpeg;base64,"))

        val style = bootstrap.styles.first().style_key
        val accepted = AiDrawingManager.createTask(style, "一只猫", "1024*1024", "medium", "2k", references).getOrThrow()
        assertEquals("queued", accepted.status)
        val done = AiDrawingManager.fetchTask(accepted.task_id).getOrThrow()
        assertEquals("succeeded", done.status)
        download(done.result_urls.single()).use { assertEquals("image/png", it.header("Content-Type")) }
        assertEquals(listOf(accepted.task_id), AiDrawingManager.fetchTasks(1, 20).getOrThrow().items.map { it.task_id })
        assertEquals(100 - accepted.cost_points, AiDrawingManager.fetchBootstrap().getOrThrow().points_balance)

        val work = AiDrawingManager.publishCommunityWork(CommunityPublishRequest(accepted.task_id)).getOrThrow()
        assertEquals(1, AiDrawingManager.recordCommunityImitate(work.id).getOrThrow().imitate_count)
        val read = AiDrawingManager.fetchCommunityWork(work.id).getOrThrow()
        assertEquals(done.result_urls, read.image_urls)
        assertEquals(1, read.imitate_count)
    }

    @Test
    fun mallRedeemsWithinBalanceStockAndLimit() = runBlocking {
        server.signIn()
        topUp(90)
        assertEquals(3, MallApi.fetchProducts(1, 20, null).getOrThrow().items!!.size)
        assertEquals(0, MallApi.fetchProducts(1, 20, "licence").getOrThrow().total)
        assertFalse(MallApi.fetchDetail(1).getOrThrow().content_visible)

        assertTrue(MallApi.redeem(1, "备注").getOrThrow().success)
        assertTrue(MallApi.redeem(2, null).getOrThrow().success)
        assertTrue(MallApi.redeem(3, null).getOrThrow().success)
        assertEquals("已达兑换上限", MallApi.redeem(3, null).exceptionOrNull()?.message)
        assertEquals("豆豆不足", MallApi.redeem(1, null).exceptionOrNull()?.message)
        assertEquals(listOf(3L, 2L, 1L), MallApi.fetchOrders(1, 20).getOrThrow().items!!.map { it.product_id })
        assertEquals(5, PointsApi.fetchSummary().getOrThrow().balance)

        val detail = MallApi.fetchDetail(1).getOrThrow()
        assertTrue(detail.content_visible && detail.attachments!!.single().can_download)
        val file = MallApi.prepareDownload(detail.attachments!!.single().id).getOrThrow()
        download(file.file_url).use { assertTrue(it.body!!.string().startsWith("水印素材包")) }

        server.signIn()
        topUp(100)
        assertEquals("已售罄", MallApi.redeem(2, null).exceptionOrNull()?.message)
        assertEquals("兑换后才能下载", MallApi.prepareDownload(file.id).exceptionOrNull()?.message)
    }

    @Test
    fun promotionQuoteShortBalanceAndRunningPromotion() = runBlocking {
        server.signIn()
        val post = System.nanoTime() % 1_000_000_000
        val quote = CommunityPromoteApi.quote(post).getOrThrow()
        assertTrue(quote.can_promote)
        val plan = quote.plans!!.first { it.days == 3 }
        val short = CommunityPromoteApi.purchase(post, 3, plan.cost, quote.balance).exceptionOrNull()
        assertEquals(0 to plan.cost, (short as CommunityPromoteApi.InsufficientPointsException).let { it.balance to it.required })

        topUp(plan.cost + 5)
        val order = CommunityPromoteApi.purchase(post, 3, plan.cost, plan.cost + 5).getOrThrow()
        assertEquals(5, order.balance)
        assertEquals("该帖子已在推广期内", CommunityPromoteApi.purchase(post, 3, plan.cost, 5).exceptionOrNull()?.message)
        assertFalse(CommunityPromoteApi.quote(post).getOrThrow().can_promote)
    }

    @Test
    fun weChatPayResultReachesTheWaitingCallback() {
        var result: Int? = null
        PayCallbackHolder.payCallback = PayResultCallback { result = it }
        deliverWeChatResponse(WXPayEntryActivity::class.java, PayResp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, result)
        assertNull(PayCallbackHolder.payCallback)
    }
}
