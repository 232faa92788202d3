package com.mellerix.pda

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class RulesTest {
    @get:Rule val standIn = StandIn()
    private lateinit var vm: PdaViewModel

    private fun await() {
        // The do-while idles the main looper at least once, then repeats every 20 ms while busy is
        // true, with no time limit.
        do { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } while (vm.busy)
    }

    @Before
    fun logIn() {
        vm = PdaViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.server = standIn.server.address
        vm.login("worker", "secret1", "")
        await()
    }

    private fun form(action: String, vararg values: Pair<String, String>, work: JSONObject? = null, item: JSONObject? = null): String {
        vm.openForm(action, work, item)
        values.forEach { (key, value) -> vm.edit(key, value) }
        return vm.validation()
    }

    @Test
    fun validationChecksEachFieldRule() {
        assertEquals("请填写订单号（支持扫码）", form("weigh"))
        // Non-numeric and negative weights share one message, and 100001 trips the 100000 ceiling.
        // A weight of 0 passes the non-negative rule but fails the weigh rule that it be above 0.
        assertEquals("实重 kg必须为非负数字", form("weigh", "order_no" to "ORD2", "actual_weight" to "abc"))
        assertEquals("实重 kg必须为非负数字", form("weigh", "order_no" to "ORD2", "actual_weight" to "-1"))
        assertEquals("实重 kg不能超过 100000", form("weigh", "order_no" to "ORD2", "actual_weight" to "100001"))
        assertEquals("核重实重必须大于 0", form("weigh", "order_no" to "ORD2", "actual_weight" to "0"))
        assertEquals("", form("weigh", "order_no" to "ORD2", "actual_weight" to "12.5"))
        // The same valid weight fails once weigh_mode is floor_scale, because that mode adds the
        // photo requirement.
        assertEquals("请拍照上传作业凭证", form("weigh", "order_no" to "ORD2", "actual_weight" to "12.5", "weigh_mode" to "floor_scale"))
        assertEquals("快递单号（支持扫码）不能超过 100 字", form("inbound", "tracking_no" to "X".repeat(101)))
        // 2.5 is rejected because quantity must be a whole number from 1 to 100000. A quantity of
        // 3 passes that rule and reaches the photo check.
        assertEquals("数量必须为 1 到 100000 的整数", form("inbound", "tracking_no" to "T1", "quantity" to "2.5"))
        assertEquals("请拍照上传作业凭证", form("inbound", "tracking_no" to "T1", "quantity" to "3"))
        // Typing an order number alone is not enough for pick: the order must be loaded and its
        // parcels checked.
        assertEquals("请先加载订单并核对包裹", form("pick", "order_no" to "ORD1"))
        // The exception form is expected to open with a default type already in the draft.
        assertEquals("破損", form("exception").let { vm.draft["type"] })
    }

    @Test
    fun serviceChecksFollowTheServiceType() {
        assertEquals("请先选择附加服务项", form("service"))
        val item = JSONObject().put("id", 2).put("service_type", JSONObject().put("name", "清点数量").put("code", "COUNT"))
        form("service", "feedback_text" to "完成", item = item)
        val photo = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        vm.uploadPhoto(photo.path)
        await()
        assertEquals("请确认服务执行结果", vm.validation())
        vm.edit("result.confirmed", "true")
        assertEquals("请填写实际数量并确认数量核对结果", vm.validation())
        vm.edit("result.actual_quantity", "2")
        // quantity_matches set to false still validates: the rule wants an answer, not a match.
        vm.edit("result.quantity_matches", "false")
        assertEquals("", vm.validation())
    }

    @Test
    fun draftIdIsTheRequestIdAndChangesWithThePayload() {
        form("shelve", "tracking_no" to "SF1003", "location_code" to "A-01-03")
        // Saving the same payload twice keeps one draft, because the draft id is the request id
        // built from the payload. Changing the location gives a second draft.
        vm.saveOfflineDraft(); await()
        vm.saveOfflineDraft(); await()
        assertEquals(1, vm.offlineDrafts.size)
        vm.edit("location_code", "B-02-01")
        vm.saveOfflineDraft(); await()
        assertEquals(2, vm.offlineDrafts.size)
        assertNotEquals(vm.offlineDrafts[0].getString("id"), vm.offlineDrafts[1].getString("id"))
    }

    @Test
    fun apiMapsServerErrors() = runBlocking {
        val api = PdaApi()
        val address = standIn.server.address
        val field = assertThrows(ApiException::class.java) { runBlocking { api.request(address, "", "login", JSONObject().put("username", "worker").put("password", "x")) } }
        assertEquals(422 to "用户名或密码错误", field.status to field.message)
        val missing = assertThrows(ApiException::class.java) { runBlocking { api.request(address, vm.store.token(), "parcels/lookup?tracking_no=NOPE") } }
        assertEquals(404 to "未找到包裹：NOPE", missing.status to missing.message)
        // An address with an extra path is expected to give 404 with the generic server message,
        // not the API's own message.
        val page = assertThrows(ApiException::class.java) { runBlocking { api.request("$address/x", "", "login", JSONObject()) } }
        assertEquals(404 to "服务器响应异常，请检查地址和后台服务", page.status to page.message)
        val root = assertThrows(IllegalArgumentException::class.java) { api.normalize("https://user@localhost?a=1") }
        assertEquals("请输入服务器根地址，不要包含账号或查询参数", root.message)
    }
}
