package com.mellerix.pda

import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest : LoggedInTest() {
    @Test
    fun homeOpensOwnWorkAndSendsHeartbeats() {
        app.waitText("SF1003")
        // Moving the test clock past a minute is expected to send a heartbeat, which the server
        // stores on the user as last_page.
        app.mainClock.advanceTimeBy(61_000)
        app.waitUntil(15_000) { server.users[0].optString("last_page") == "home" }
        app.onAllNodesWithText("打开工单")[0].performScrollTo().performClick()
        app.waitText("订单状态")
        assertEquals("work", app.vm.screen)
        assertEquals(7L, app.vm.workId)
    }

    @Test
    fun menuFollowsPermissions() {
        app.click("退出登录")
        app.login(server, "viewer", "secret2")
        app.waitText("李四")
        app.onNodeWithText("入库收货").assertIsDisplayed()
        // An empty list of matching nodes shows that the viewer's permissions hide these entries.
        assertTrue(app.onAllNodesWithText("上架").fetchSemanticsNodes().isEmpty())
        assertTrue(app.onAllNodesWithText("抢单池").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun expiredSessionReturnsToLogin() {
        // Logging the token out on the server, behind the app's back, makes the next request get
        // 401, as an expired session would.
        runBlocking { PdaApi().request(server.address, app.vm.store.token(), "logout", JSONObject()) }
        app.click("刷新")
        app.waitText("登录已过期，请重新登录")
        assertFalse(app.vm.loggedIn)
    }

    @Test
    fun historyFiltersByBizNo() {
        app.click("历史记录")
        app.waitText("ORD9")
        app.waitText("SF1001")
        app.type("业务单号", "ORD9")
        app.click("查询")
        // rows can be read at once, because click waits until the query has finished.
        assertEquals(listOf("ORD9"), app.vm.rows.map { it.getString("biz_no") })
    }

    @Test
    fun notificationsListed() {
        app.click("消息通知")
        app.waitText("排班提醒")
        app.onNodeWithText("1 / 1").assertIsDisplayed()
    }

    @Test
    fun profileSwitchesDutyAndStatsShowFigures() {
        app.click("个人中心")
        app.waitText("仓库：深圳一号仓")
        app.click("在岗")
        // Tapping the duty switch is expected to store on_duty as false for the worker on the
        // server.
        assertFalse(server.users[0].getBoolean("on_duty"))
        app.click("首页")
        app.click("工作统计")
        app.waitText("累计完成")
        app.onNodeWithText("2").assertIsDisplayed()
    }

    @Test
    fun passwordChangeLogsOut() {
        app.click("修改密码")
        app.type("当前密码", "secret1")
        // exact is needed here: 新密码 is also part of the 确认新密码 label, so a substring match would
        // find two fields.
        app.type("新密码", "secret9", exact = true)
        app.type("确认新密码", "secret8")
        app.click("确认修改")
        app.waitText("两次输入的新密码不一致")
        app.type("确认新密码", "secret9")
        app.click("确认修改")
        app.waitText("请登录仓库作业账号")
        assertEquals("", app.vm.store.token())
        assertEquals("secret9", server.users[0].getString("password"))
    }

    @Test
    fun settingsApplyBrightnessToTheWindow() {
        app.click("设置")
        app.click("自动亮度")
        // The first tap sets a fixed window brightness of 0.7. The second hands brightness back to
        // the system with BRIGHTNESS_OVERRIDE_NONE.
        assertEquals(0.7f, app.activity.window.attributes.screenBrightness)
        app.click("自动亮度")
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, app.activity.window.attributes.screenBrightness)
    }

    @Test
    fun lookupNeedsANumberAndTakesScans() {
        app.click("包裹查询")
        app.click("查询")
        app.waitText("请填写快递单号")
        // The hardware scan alone is expected to fill in the number and run the lookup.
        app.hardwareScan("SF1001")
        app.waitText("蓝牙耳机")
        app.waitText("A-01-01")
    }

    @Test
    fun editSavesParcel() {
        app.click("包裹编辑")
        app.type("快递单号", "SF1002")
        app.click("查询")
        app.type("品名", "不锈钢保温杯", exact = true)
        app.click("快递公司", substring = true)
        app.click("中通快递")
        app.click("保存包裹资料")
        app.waitText("包裹资料已保存")
        assertEquals("不锈钢保温杯", server.parcel("SF1002").getString("product_name"))
        assertEquals("2", server.parcel("SF1002").getString("courier_id"))
    }

    @Test
    fun moveSetsTheLocationOfTheTypedParcel() {
        app.click("包裹移库")
        app.hardwareScan("ZT3001")
        app.waitText("台灯")
        app.type("快递单号", "SF1003")
        app.type("目标库位", "B-02-01")
        app.click("确认移库")
        app.waitText("移库完成")
        assertEquals("B-02-01", server.parcel("SF1003").getString("location"))
        // The scanned parcel is only shown. The move applies to the number typed afterwards, so
        // the scanned parcel gets no location.
        assertFalse(server.parcel("ZT3001").has("location"))
    }

    @Test
    fun reprintBuildsThePrintDocument() {
        app.click("补打标签")
        app.type("标签编码", "SF1001")
        app.click("打印类型", substring = true)
        app.click("快递面单")
        app.click("打印")
        app.waitText("打印内容已生成")
        assertTrue(app.vm.printDocument!!.getString("html").contains("ORD1"))
    }
}
