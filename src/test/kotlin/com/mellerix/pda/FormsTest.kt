package com.mellerix.pda

import android.app.Activity
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps the WebView that loaded HTML last, so a test can finish its page load. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @RealObject lateinit var view: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        last = view
    }

    companion object { var last: WebView? = null }
}

/** Robolectric has no print service: records the job the app hands to PrintManager. */
@Implements(PrintManager::class)
class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
        printed = printJobName
        return null
    }

    companion object { var printed: String? = null }
}

class FormsTest : LoggedInTest() {
    private fun clickNth(text: String, index: Int) {
        app.onAllNodesWithText(text)[index].performScrollTo().performClick()
        app.waitIdle()
    }

    @Test
    fun poolFiltersClaimsAndStartsTheForm() {
        app.click("抢单池")
        app.onNodeWithText("抢单池").performScrollTo()
        clickNth("上架", 0)
        assertEquals(listOf(1L), app.vm.rows.map { it.getLong("id") })
        app.click("领取工单")
        assertEquals("in_progress", server.workOrder(1).getString("status"))
        app.click("开始上架")
        assertEquals("ZT3001", app.vm.draft["tracking_no"])
        assertEquals(1L, app.vm.workId)
    }

    @Test
    fun shelveFormValidatesConfirmsAndSubmits() {
        clickNth("打开工单", 1)
        app.click("开始上架")
        app.waitText("请填写库位码（支持扫码）")
        app.type("库位码（支持扫码） *", exact = true, value = "A-01-03")
        app.click("确认上架")
        app.onNodeWithText("确认提交上架？").assertIsDisplayed()
        app.click("提交")
        assertEquals("A-01-03", server.parcel("SF1003").getString("location"))
        assertEquals("completed", server.workOrder(8).getString("status"))
        assertEquals("home", app.vm.screen)
    }

    @Test
    fun submitAndNextThenSkip() {
        clickNth("打开工单", 1)
        app.click("开始上架")
        app.type("库位码（支持扫码） *", exact = true, value = "B-02-01")
        app.click("完成并打开下一单")
        assertEquals("completed", server.workOrder(8).getString("status"))
        assertEquals(9L, app.vm.workId)
        assertEquals("SF1002", app.vm.draft["tracking_no"])
        app.click("跳过本单")
        assertEquals("pool", app.vm.screen)
        assertEquals("上架", app.vm.filter)
    }

    @Test
    fun serviceFeedbackCompletesTheItem() {
        app.click("抢单池")
        clickNth("附加服务", 0)
        app.click("领取工单")
        app.click("开始附加服务")
        app.waitText("清点数量")
        clickNth("处理并完成", 0)
        app.click("已按要求完成服务")
        app.type("反馈说明", "已拍照两张")
        app.takePhoto()
        app.click("确认附加服务")
        app.click("提交")
        assertEquals("services", app.vm.screen)
        assertEquals("completed", server.serviceItem(1).getString("status"))
        assertEquals("已拍照两张", server.serviceItem(1).getJSONObject("result").getString("feedback_text"))
        assertEquals("in_progress", server.workOrder(5).getString("status"))
    }

    @Test
    fun pickVerifiesEveryParcel() {
        app.click("拣货")
        app.type("订单号（支持扫码） *", exact = true, value = "ORD1")
        app.click("准备订单")
        app.waitText("已核对 0/2")
        app.type("手动输入条码", "SF1001")
        app.click("确认")
        app.waitText("已核对 1/2")
        app.type("手动输入条码", "SF1003")
        app.click("确认")
        app.waitText("此包裹不属于当前订单：SF1003")
        app.click("扫码")
        app.scan("SF1002")
        app.waitText("已核对 2/2")
        app.click("确认拣货")
        app.click("提交")
        assertEquals("picked", server.order("ORD1").getString("status"))
        assertEquals("completed", server.workOrder(2).getString("status"))
    }

    @Test
    fun hardwareScanAfterPrepareOrderVerifies() {
        clickNth("打开工单", 0)
        app.click("开始打包")
        app.click("准备订单")
        app.waitText("已核对 0/2")
        app.hardwareScan("SF1002")
        app.waitText("已核对 1/2")
        assertEquals("ORD1", app.vm.draft["order_no"])
    }

    @Test
    fun inboundPhotoUploadsAndDeletes() {
        app.click("入库收货")
        app.type("快递单号（支持扫码） *", exact = true, value = "YT2001")
        app.takePhoto()
        val photo = app.vm.photos.single()
        assertTrue(photo.id in server.media)
        app.click("删除")
        assertTrue(app.vm.photos.isEmpty())
    }

    @Test
    fun continuousInboundPausesUntilConfirmed() {
        app.click("入库收货")
        app.click("手机连续扫码入库")
        app.click("开始扫码")
        app.scan("NEW001")
        assertTrue(app.vm.scanPaused)
        assertEquals("NEW001", app.vm.draft["tracking_no"])
        app.takePhoto()
        app.click("确认入库收货")
        app.click("提交")
        assertEquals("unclaimed", server.parcel("NEW001").getString("status"))
        assertTrue(server.workOrders.any { it.optString("biz_no") == "NEW001" && it.optString("type") == "上架" })
        app.scan("NEW001")
        app.waitText("本轮已入库，请勿重复扫描：NEW001")
        app.scan("NEW002")
        assertEquals("NEW002", app.vm.draft["tracking_no"])
        assertTrue(app.vm.scanPaused)
    }

    @Test
    fun offlineDraftSyncsWithItsPhoto() {
        app.click("入库收货")
        app.type("快递单号（支持扫码） *", exact = true, value = "DRAFT1")
        val online = app.vm.server
        app.vm.server = "https://localhost:1"
        app.takePhoto()
        assertTrue(app.vm.photos.single().id < 0)
        app.vm.server = online
        app.click("保存为待同步记录")
        app.waitText("已加密保存到本机")
        app.click("首页")
        app.click("离线草稿同步")
        app.waitText("入库收货 · DRAFT1")
        app.click("同步")
        app.waitText("草稿已同步")
        assertEquals("unclaimed", server.parcel("DRAFT1").getString("status"))
        assertEquals(server.media.keys.toList(), server.history.last().getJSONArray("photo_ids").let { a -> List(a.length()) { a.getLong(it) } })
        assertTrue(app.vm.offlineDrafts.isEmpty())
    }

    @Test
    @Config(shadows = [RecordingWebView::class, RecordingPrintManager::class])
    fun printRendersTheServersHtmlForTheSystemPrintService() {
        app.click("入库收货")
        app.type("快递单号（支持扫码） *", exact = true, value = "SF1001")
        app.click("打印包裹编号")
        app.waitText("打印内容已生成")
        val webView = RecordingWebView.last!!
        val shadow = Shadow.extract<ShadowWebView>(webView)
        assertTrue(shadow.lastLoadDataWithBaseURL.data.contains("蓝牙耳机"))
        shadow.webViewClient.onPageFinished(webView, "about:blank")
        app.waitForIdle()
        assertEquals("包裹标签 LODOP SF1001", RecordingPrintManager.printed)
    }

    @Test
    fun cameraScannerFillsTheFieldAndClosesOnCancel() {
        app.onAllNodesWithText("上架").onLast().performScrollTo().performClick()
        app.click("扫码填写快递单号")
        app.scan("ZT3001")
        assertEquals("ZT3001", app.vm.draft["tracking_no"])
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        app.click("扫码填写库位码")
        app.answerLastRequest(Activity.RESULT_CANCELED)
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        assertEquals(null, app.vm.draft["location_code"])
    }
}
