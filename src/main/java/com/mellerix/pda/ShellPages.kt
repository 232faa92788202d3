package com.mellerix.pda

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

@Composable
private fun MenuButton(title: String, icon: String, vm: PdaViewModel, click: () -> Unit) {
    OutlinedButton(click, Modifier.fillMaxWidth(), enabled = !vm.busy) { PdaIcon(icon); Spacer(Modifier.width(8.dp)); Text(title, Modifier.weight(1f)) }
}

@Composable
fun HomePage(vm: PdaViewModel) {
    val user = vm.dashboard.optJSONObject("user") ?: vm.profile.optJSONObject("user") ?: JSONObject()
    val warehouse = vm.dashboard.optJSONObject("warehouse") ?: vm.profile.optJSONObject("warehouse") ?: JSONObject()
    SectionHeading(user.label("name"), "profile", "仓库：${warehouse.label("name")}")
    Text("我的工单", fontWeight = FontWeight.Bold)
    val mine = records(vm.dashboard.optJSONArray("mine"))
    if (mine.isEmpty() && !vm.busy) EmptyState("暂无进行中的工单", "可到抢单池领取新的作业。")
    mine.forEach { item -> WorkCard(item, "打开工单", !vm.busy) { vm.openWork(item.optLong("id")) } }
    Text("作业", fontWeight = FontWeight.Bold)
    Operations.titles.filterKeys(vm::canUse).forEach { (action, title) ->
        MenuButton(title, action, vm) { if (action == "service") vm.navigate("services") else vm.openForm(action) }
    }
    Text("工具", fontWeight = FontWeight.Bold)
    listOf("pool" to "抢单池", "lookup" to "包裹查询", "edit" to "包裹编辑", "move" to "包裹移库", "reprint" to "补打标签")
        .filter { vm.canUse(it.first) }.forEach { (target, title) -> MenuButton(title, target, vm) { vm.navigate(target) } }
    listOf("history" to "历史记录", "notifications" to "消息通知", "stats" to "工作统计", "sync" to "离线草稿同步", "profile" to "个人中心", "settings" to "设置")
        .forEach { (target, title) -> MenuButton(title, target, vm) { vm.navigate(target) } }
    MenuButton("修改密码", "lock", vm) { vm.navigate("password") }
    MenuButton("退出登录", "logout", vm, vm::logout)
}

@Composable
private fun RecordCard(title: String, lines: String) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(lines, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
fun HistoryPage(vm: PdaViewModel) {
    TypeFilter(vm)
    OptionPicker("状态", vm.historyStatus, listOf("completed" to "已完成", "cancelled" to "已取消"), !vm.busy) { vm.historyStatus = it }
    OutlinedTextField(vm.search, { vm.search = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("业务单号") }, singleLine = true)
    OutlinedTextField(vm.dateFrom, { vm.dateFrom = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("开始日期 yyyy-MM-dd") }, singleLine = true)
    OutlinedTextField(vm.dateTo, { vm.dateTo = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("结束日期 yyyy-MM-dd") }, singleLine = true)
    Button(vm::refresh, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("查询") }
    if (vm.rows.isEmpty() && !vm.busy && vm.error.isBlank()) EmptyState("没有符合条件的记录", "可调整筛选条件后再查询。")
    vm.rows.forEach { row ->
        RecordCard(
            "${Operations.titles[Operations.types[row.optString("type")]] ?: row.label("type")} · ${row.label("biz_no")}",
            "状态：${row.label("status")}\n时间：${row.label("created_at").take(19).replace('T', ' ')}"
        )
    }
    Pagination(vm)
}

@Composable
fun NotificationsPage(vm: PdaViewModel) {
    if (vm.rows.isEmpty() && !vm.busy && vm.error.isBlank()) EmptyState("暂无通知", "新的通知会显示在这里。")
    vm.rows.forEach { row -> RecordCard(row.label("title"), "${row.label("content", "")}\n${row.label("created_at").take(19).replace('T', ' ')}") }
    Pagination(vm)
}

@Composable
fun ProfilePage(vm: PdaViewModel) {
    val user = vm.profile.optJSONObject("user") ?: JSONObject()
    SectionHeading(user.label("name"), "profile", "账号：${user.label("username")}")
    Text("仓库：${vm.profile.optJSONObject("warehouse")?.label("name") ?: "—"}")
    SettingSwitch("在岗", vm.profile.optBoolean("on_duty")) { if (!vm.busy) vm.changeDuty(it) }
    OutlinedButton(vm::logout, Modifier.fillMaxWidth(), enabled = !vm.busy) { PdaIcon("logout"); Text("退出登录") }
}

private val statLabels = mapOf("today" to "今日完成", "week" to "本周完成", "total" to "累计完成", "photos" to "上传照片")

@Composable
fun StatsPage(vm: PdaViewModel) {
    val stats = vm.profile.optJSONObject("stats") ?: JSONObject()
    if (stats.length() == 0 && !vm.busy) EmptyState("暂无统计", "联网刷新后显示。")
    stats.keys().forEach { key -> RecordCard(statLabels[key] ?: key, stats.optString(key)) }
}

@Composable
fun PasswordPage(vm: PdaViewModel) {
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    listOf(Triple("当前密码", current) { it: String -> current = it }, Triple("新密码", password) { it: String -> password = it }, Triple("确认新密码", confirmation) { it: String -> confirmation = it })
        .forEach { (title, value, change) ->
            OutlinedTextField(value, change, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(title) }, singleLine = true, visualTransformation = PasswordVisualTransformation())
        }
    Button({ vm.changePassword(current, password, confirmation) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("确认修改") }
}

@Composable
fun SettingsPage() {
    val activity = LocalContext.current as Activity
    val prefs = remember { PdaPreferences(activity) }
    var auto by remember { mutableStateOf(prefs.enabled("auto_brightness")) }
    var brightness by remember { mutableFloatStateOf(prefs.brightness()) }
    SettingSwitch("自动亮度", auto) { auto = it; prefs.save("auto_brightness", it); activity.window.applyBrightness(prefs) }
    Text("屏幕亮度 ${(brightness * 100).toInt()}%")
    Slider(brightness, { brightness = it }, Modifier.fillMaxWidth(), enabled = !auto, valueRange = 0.1f..1f,
        onValueChangeFinished = { prefs.saveBrightness(brightness); activity.window.applyBrightness(prefs) })
}

@Composable
fun SyncPage(vm: PdaViewModel) {
    if (vm.offlineDrafts.isEmpty() && !vm.busy) EmptyState("没有离线草稿", "作业表单可保存为离线草稿，联网后在此同步。")
    val format = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA) }
    vm.offlineDrafts.forEach { draft ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("${draft.label("title")} · ${draft.label("biz_no")}", fontWeight = FontWeight.Bold)
                Text("保存于 ${format.format(Date(draft.optLong("created_at")))} · 待上传照片 ${draft.optJSONArray("pending_photos")?.length() ?: 0} 张", style = MaterialTheme.typography.bodySmall)
                Button({ vm.syncDraft(draft.optString("id")) }, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("同步") }
            }
        }
    }
}

/**
 * Lookup, edit and move share the tracking-number lookup; a scan fills the focused location field
 * or looks the parcel up.
 */
@Composable
fun ParcelPage(vm: PdaViewModel) {
    // The field shows the number that move and save send: the looked-up one until it is typed over.
    OutlinedTextField(vm.draft["tracking_no"]?.takeIf(String::isNotBlank) ?: vm.search, { vm.search = it; vm.edit("tracking_no", it) }, Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) vm.selectScanTarget("tracking_no") },
        enabled = !vm.busy, label = { Text("快递单号（支持扫码）") }, singleLine = true)
    if (vm.screen == "move") {
        OutlinedTextField(vm.draft["location_code"].orEmpty(), { vm.edit("location_code", it) }, Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) vm.selectScanTarget("location_code") },
            enabled = !vm.busy, label = { Text("目标库位（支持扫码）") }, singleLine = true)
        Button(vm::moveParcel, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("确认移库") }
    } else {
        Button(vm::lookupParcel, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("查询") }
    }
    val parcel = vm.lookupResult.optJSONObject("parcel") ?: return
    RecordCard(
        parcel.label("tracking_no"),
        "品名：${parcel.label("product_name")}\n包裹名称：${parcel.label("parcel_name")}\n数量：${parcel.label("quantity")}\n" +
            "实重：${parcel.label("actual_weight")} kg\n库位：${parcel.optJSONObject("location")?.label("code") ?: "未上架"}\n状态：${parcel.label("status")}"
    )
    if (vm.screen != "edit") return
    listOf("product_name" to "品名", "parcel_name" to "包裹名称", "quantity" to "数量", "remark" to "备注", "client_member_id" to "客户会员号").forEach { (key, title) ->
        OutlinedTextField(vm.draft[key].orEmpty(), { vm.edit(key, it) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text(title) }, singleLine = true)
    }
    OptionPicker("快递公司", vm.draft["courier_id"].orEmpty(), records(vm.options.optJSONArray("couriers")).map { it.optLong("id").toString() to label(it, "name") }, !vm.busy) { vm.edit("courier_id", it) }
    OptionPicker("归属客户", vm.draft["client_id"].orEmpty(), records(vm.options.optJSONArray("clients")).map { it.optLong("id").toString() to label(it, "name") }, !vm.busy) { vm.edit("client_id", it) }
    Button(vm::saveParcel, Modifier.fillMaxWidth(), enabled = !vm.busy) { Text("保存包裹资料") }
}

private val reprintKinds = listOf(
    "parcel-lodop" to "包裹标签", "tracking" to "快递面单", "forecast" to "预报单", "stock-print" to "库存打印单",
    "recharge" to "充值单", "terminate" to "终止任务单", "service" to "附加服务单",
)

@Composable
fun ReprintPage(vm: PdaViewModel) {
    var kind by rememberSaveable { mutableStateOf("parcel-lodop") }
    OutlinedTextField(vm.draft["label_code"].orEmpty(), { vm.edit("label_code", it) }, Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) vm.selectScanTarget("label_code") },
        enabled = !vm.busy, label = { Text("标签编码（支持扫码）") }, singleLine = true)
    OptionPicker("打印类型", kind, reprintKinds, !vm.busy) { kind = it }
    Button({ vm.requestPrint(kind, vm.draft["label_code"].orEmpty().trim()) }, Modifier.fillMaxWidth(), enabled = !vm.busy && !vm.draft["label_code"].isNullOrBlank()) {
        PdaIcon("print"); Spacer(Modifier.width(8.dp)); Text("打印")
    }
}
