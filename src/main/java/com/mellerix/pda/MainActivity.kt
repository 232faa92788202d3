/*
 * Hosts the PDA's Compose interface: the activity sets up the system bars, applies the saved
 * screen brightness and shows PdaApp. Once logged in, PdaApp(vm) keeps a heartbeat running,
 * forwards hardware scanner broadcasts to the view model and picks one page composable from
 * vm.screen. The pages read shared PdaViewModel state such as busy, error, rows, draft and page,
 * and call its methods back, with busy disabling most controls. OperationPage builds the operation
 * form from Operations.fields, steers focus to the first field and advances on Enter through
 * OperationKeyHandler. While its dialogs are open it pauses hardware scanning through scanEnabled,
 * and OperationDisposer turns scanning back on.
 */
package com.mellerix.pda

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars use the light style, so system icons are drawn dark: the status bar stays
        // transparent over the content and the navigation bar is solid white.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )
        // Brightness is set before the content is composed, from preferences read through this
        // activity.
        window.applyBrightness(PdaPreferences(this))
        setContent { PdaApp() }
    }
}

/**
 * Window parameters only take effect when assigned back, so the modified copy from attributes is
 * reassigned rather than edited in place.
 */
fun Window.applyBrightness(prefs: PdaPreferences) {
    attributes = attributes.apply {
        // With auto_brightness on, BRIGHTNESS_OVERRIDE_NONE hands control back to the system
        // setting; otherwise the stored value from prefs.brightness() overrides it.
        screenBrightness = if (prefs.enabled("auto_brightness")) {
            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        } else {
            prefs.brightness()
        }
    }
}


@Composable
fun WorkCard(item: JSONObject, button: String, enabled: Boolean, click: () -> Unit) {
    // Summarises one work order; the caller supplies the button text, whether it is enabled and
    // what a click does.
    Card(Modifier.fillMaxWidth(), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The title is looked up in two steps, from the item's type to an action through
                // Operations.types and then to a title; if either step misses, the item's own
                // label for "type" is shown.
                Text(Operations.titles[Operations.types[item.optString("type")]] ?: item.label("type"), Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                Surface(shape = MaterialTheme.shapes.extraSmall, color = MaterialTheme.colorScheme.primaryContainer) {
                    // optInt yields 0 when the item has no priority.
                    Text("优先级 ${item.optInt("priority")}", Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
                }
            }
            Text(item.label("biz_no"), style = MaterialTheme.typography.titleLarge)
            // opened_at is used, and the label of dispatched_at is passed as the second argument.
            // The result keeps its first 19 characters, which for an ISO-style timestamp is the
            // date and time to the second, and the T separator becomes a space.
            Text("工单 #${item.optLong("id")} · ${item.label("opened_at", item.label("dispatched_at")).take(19).replace('T', ' ')}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            OutlinedButton(click, Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(button) }
        }
    }
}

@Composable
fun PoolPage(vm: PdaViewModel) {
    Text("抢单池", style = MaterialTheme.typography.headlineSmall)
    TypeFilter(vm)
    // Refresh is blocked while a request is running, like the claim buttons below.
    TextButton(vm::refresh, enabled = !vm.busy, content = SharedComposables.refreshWorkLabel)
    // The empty state is shown only when nothing is loading and no error is displayed, so it never
    // appears during a fetch or beside an error message.
    if (vm.rows.isEmpty() && !vm.busy && vm.error.isBlank()) EmptyState("暂无待领取工单", "可切换工种，或稍后刷新查看新的作业。")
    // Claiming passes the order's id; optLong gives 0 if the id is missing.
    vm.rows.forEach { item -> WorkCard(item, "领取工单", !vm.busy) { vm.claim(item.optLong("id")) } }
    Pagination(vm)
}

@Composable
fun TypeFilter(vm: PdaViewModel) {
    // The chip equal to vm.filter is shown as selected, and tapping a chip passes its type to
    // vm.filter; a type without a mapped title is labelled 全部.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty type stands for "all work types".
        (listOf("") + Operations.types.keys).forEach { type ->
            FilterChip(vm.filter == type, { vm.filter(type) }, { Text(Operations.titles[Operations.types[type]] ?: "全部") }, enabled = !vm.busy)
        }
    }
}

@Composable
fun Pagination(vm: PdaViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Previous is disabled on page 1 and next on the last page. For example, with page 3 of 3
        // only previous stays enabled.
        TextButton({ vm.turnPage(-1) }, enabled = !vm.busy && vm.page > 1, content = SharedComposables.previousPageLabel)
        Text("${vm.page} / ${vm.lastPage}", Modifier.padding(top = 12.dp))
        TextButton({ vm.turnPage(1) }, enabled = !vm.busy && vm.page < vm.lastPage, content = SharedComposables.nextPageLabel)
    }
}

@Composable
fun WorkPage(vm: PdaViewModel) {
    // Without a work_order object the page shows only its heading and the refresh button.
    val work = vm.detail.optJSONObject("work_order")
    Text("工单详情", style = MaterialTheme.typography.headlineSmall)
    TextButton(vm::refresh, enabled = !vm.busy, content = SharedComposables.refreshDetailLabel)
    if (work != null) {
        Text("${work.optString("type")} · ${work.optString("biz_no")}", style = MaterialTheme.typography.titleLarge)
        Text("状态：${work.optString("status")}")
        vm.detail.optJSONObject("parcel")?.let { parcel ->
            Text("包裹：${parcel.optString("tracking_no")}\n品名：${parcel.optString("product_name")}\n重量：${parcel.optString("actual_weight")} kg")
        }
        vm.detail.optJSONObject("order")?.let { order ->
            Text("订单状态：${order.optString("status")}\n包裹清单：")
            // A parcel without a location object is shown as 未上架.
            records(order.optJSONArray("parcels")).forEach { parcel ->
                Text("${parcel.optString("tracking_no")} · ${parcel.optString("product_name")} · 库位 ${parcel.optJSONObject("location")?.optString("code") ?: "未上架"}")
            }
        }
        // The start button appears only for types that map to an action, and it is enabled only
        // while the order's status is in_progress. The service action opens the service list;
        // every other action opens the form directly.
        Operations.types[work.optString("type")]?.let { action ->
            Button({ if (action == "service") vm.openServices(work) else vm.openForm(action, work) }, Modifier.fillMaxWidth(), enabled = !vm.busy && work.optString("status") == "in_progress") {
                Text("开始${Operations.titles[action]}")
            }
        }
    }
}

@Composable
fun ServicesPage(vm: PdaViewModel) {
    Text("附加服务", style = MaterialTheme.typography.headlineSmall)
    TextButton(vm::refresh, enabled = !vm.busy, content = SharedComposables.refreshServicesLabel)
    vm.serviceWork?.let { Text("服务单：${it.optString("biz_no")}") }
    // As on the pool page, the empty message is held back while loading or while an error is
    // shown.
    if (vm.rows.isEmpty() && !vm.busy && vm.error.isBlank()) Text("当前没有待处理的服务项。")
    vm.rows.forEach { item ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Missing nested objects turn into empty text through orEmpty, not the word null.
                Text("服务 #${item.optLong("id")} · ${item.optJSONObject("service_type")?.optString("name").orEmpty()}", fontWeight = FontWeight.Bold)
                Text("服务单：${item.optJSONObject("service_order")?.optString("service_no").orEmpty()}\n快递单：${item.optJSONObject("service_order")?.optString("tracking_no").orEmpty()}")
                val status = item.optString("status")
                // Fall back to the service order remark when the item has no own remark.
                val remark = item.optString("order_remark").takeUnless { it.isBlank() || it == "null" } ?: item.optJSONObject("service_order")?.optString("remark").orEmpty()
                // params is shown in its raw JSON form, and as 无 when the key is absent.
                Text("状态：$status\n要求：$remark\n参数：${item.opt("params") ?: "无"}")
                // Completing a service item opens the service form linked to both the current
                // service work and this item.
                Button({ vm.openForm("service", vm.serviceWork, item) }, enabled = !vm.busy, content = SharedComposables.completeServiceLabel)
            }
        }
    }
    Pagination(vm)
}

@Composable
fun OperationPage(vm: PdaViewModel) {
    var confirm by remember { mutableStateOf(false) }
    // Only cameraOpen uses rememberSaveable, so an open camera survives a configuration change
    // while both dialogs close.
    var cameraOpen by rememberSaveable { mutableStateOf(false) }
    var continuousPrompt by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Fields filled elsewhere on the page are left out of the plain form.
    val hidden = setOf("courier_id", "client_id", "client_member_id", "cargo_type", "zone_id", "source_zone_id", "destination_zone_id", "feedback_text", "result.actual_quantity", "result.actual_model", "result.packaging_position")
    // Inbound also hides location_code, leaving that action without a location field.
    val fields = Operations.fields(vm.action).filterNot { it.key in hidden || (vm.action == "inbound" && it.key == "location_code") }
    // One FocusRequester per visible field is created and rebuilt only when the action changes, so
    // requester indices follow the fields list.
    val requesters = remember(vm.action) { fields.map { FocusRequester() } }
    val first = requesters.firstOrNull()
    // Focus returns to the first field when the action changes, a notice arrives, a busy spell
    // ends or the camera closes. It is skipped while busy or scanning by camera, when the form
    // has no plain fields, and while a loaded order takes the scans for verification.
    LaunchedEffect(vm.action, vm.notice, vm.busy, cameraOpen) {
        // Example: with scanTarget "verify" and an empty orderInfo, focus still goes to the first
        // field; once orderInfo has entries it does not.
        if (!vm.busy && !cameraOpen && fields.isNotEmpty() && (vm.scanTarget != "verify" || vm.orderInfo.length() == 0)) first?.requestFocus()
    }
    // Hardware scanning is paused while a dialog is shown.
    DisposableEffect(confirm, continuousPrompt) {
        // Each change of either key disposes the previous effect, which turns scanning back on,
        // and then runs this one again. Scanning is therefore off exactly while a dialog is open,
        // and back on once the page leaves composition.
        vm.scanEnabled = !confirm && !continuousPrompt
        OperationDisposer(vm)
    }
    SectionHeading(Operations.titles[vm.action].orEmpty(), vm.action, "核对作业资料后确认提交")
    if (vm.workId != null) Text("关联工单 #${vm.workId}")
    if (vm.serviceId != null) Text("服务项 #${vm.serviceId}")
    if (vm.action == "inbound") Text("已预报包裹确认入仓；未预报包裹创建为待认领。确认后自动生成上架工单。")
    if (vm.action == "weigh") Text("计费重量由后台按实重和材积重量取较大值。")
    if (vm.action == "shipped") Text("确认当前订单出运；同柜订单全部出运后，货柜自动更新为已出运。")
    // History needs the work-type key, so the action is mapped back by searching Operations.types
    // for an entry whose value equals it; if none matches, an empty type is passed.
    TextButton({ vm.openHistory(Operations.types.entries.firstOrNull { it.value == vm.action }?.key.orEmpty()) }, enabled = !vm.busy, content = SharedComposables.historyLabel)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    OperationOptions(vm)
    ServiceFeedback(vm)
    if (vm.scanMessage.isNotBlank()) Text(vm.scanMessage)
    // Continuous inbound is offered only for inbound that is not tied to a work order.
    if (vm.action == "inbound" && vm.workId == null) {
        OutlinedButton({ focusManager.clearFocus(); continuousPrompt = true }, Modifier.fillMaxWidth(), enabled = !vm.busy, content = SharedComposables.continuousInboundLabel)
    }
    // Each field reads and writes its value through vm.draft, and gaining focus makes it the scan
    // target through selectScanTarget.
    fields.forEachIndexed { index, field ->
        OutlinedTextField(
            vm.draft[field.key].orEmpty(),
            { vm.edit(field.key, it) },
            Modifier.fillMaxWidth().focusRequester(requesters[index])
                .onFocusChanged { if (it.isFocused) vm.selectScanTarget(field.key) }
                // Hardware scanners end their input with Enter; move on to the next field.
                .onPreviewKeyEvent(OperationKeyHandler(vm, index, fields, requesters, focusManager)),
            enabled = !vm.busy,
            label = { Text(field.label + if (field.required) " *" else "") },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (field.key == "quantity") KeyboardType.Number else if (field.numeric) KeyboardType.Decimal else KeyboardType.Text,
                imeAction = if (index == fields.lastIndex) ImeAction.Done else ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }, onNext = { if (index < fields.lastIndex) requesters[index + 1].requestFocus() }),
            singleLine = true
        )
        // Only these four keys get a camera button. It clears focus, selects the field as scan
        // target and then opens the camera.
        if (field.key in listOf("tracking_no", "order_no", "location_code", "container_no")) {
            TextButton({ focusManager.clearFocus(); vm.selectScanTarget(field.key); cameraOpen = true }, enabled = !vm.busy) {
                // The button drops everything from the first full-width parenthesis, so a label
                // such as "单号（必填）" reads 扫码填写单号.
                Text("扫码填写${field.label.substringBefore('（')}")
            }
        }
    }
    if (vm.action == "exception") {
        Text("异常类型")
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chip stores the first string of each pair in draft["type"] and shows the second
            // as its label.
            listOf("破損" to "破损", "少件" to "少件", "禁運類型" to "禁运类型", "其他" to "其他").forEach { (value, label) ->
                FilterChip(vm.draft["type"] == value, { vm.edit("type", value) }, { Text(label) }, enabled = !vm.busy)
            }
        }
    }
    OrderVerification(vm)
    EvidencePhotos(vm)
    OperationPrints(vm)
    HorizontalDivider(Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
    // An empty validation message means the form can be submitted; both confirm and
    // submit-and-next depend on it.
    val validation = vm.validation()
    if (validation.isNotEmpty()) Text(validation, style = MaterialTheme.typography.bodySmall)
    // This button only opens the confirmation dialog, and the real submit happens from there.
    Button({ focusManager.clearFocus(); confirm = true }, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !vm.busy && validation.isEmpty()) {
        Text("确认${Operations.titles[vm.action]}")
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Skipping requires a linked work order.
        OutlinedButton(vm::skipWork, Modifier.weight(1f), enabled = !vm.busy && vm.workId != null, content = SharedComposables.skipWorkLabel)
        // Submit-and-next calls the view model directly, without the confirmation dialog.
        OutlinedButton(vm::submitAndNext, Modifier.weight(1f), enabled = !vm.busy && validation.isEmpty(), content = SharedComposables.submitAndNextLabel)
    }
    // Saving an offline draft does not wait for validation, so incomplete forms can be kept.
    TextButton(vm::saveOfflineDraft, enabled = !vm.busy, content = SharedComposables.saveOfflineLabel)
    // The summary lists the work order, the service item and each draft entry. Keys without a
    // visible field, such as the exception type set by the chips, are labelled 类型, and blank parts
    // are dropped.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton({ confirm = false; vm.submit() }, content = SharedComposables.submitLabel) },
            dismissButton = { TextButton({ confirm = false }, content = SharedComposables.reviewLabel) },
            title = { Text("确认提交${Operations.titles[vm.action]}？") },
            text = {
                Text(
                    listOfNotNull(
                        vm.workId?.let { "工单：#$it" },
                        vm.serviceId?.let { "服务项：#$it" },
                        vm.draft.entries.joinToString("\n") { (key, value) -> "${fields.firstOrNull { it.key == key }?.label ?: "类型"}：$value" }
                    ).filter { it.isNotBlank() }.joinToString("\n")
                )
            }
        )
    }
    // The prompt lists the non-blank draft values, other than tracking_no, that every parcel in
    // the batch will reuse.
    if (continuousPrompt) {
        AlertDialog(
            onDismissRequest = { continuousPrompt = false },
            confirmButton = {
                TextButton({
                    continuousPrompt = false
                    vm.changeContinuousMode(true)
                    // The camera opens only if changeContinuousMode actually switched continuous
                    // mode on.
                    if (vm.continuous) cameraOpen = true
                }, content = SharedComposables.startScanLabel)
            },
            dismissButton = { TextButton({ continuousPrompt = false }, content = SharedComposables.cancelLabel) },
            title = SharedComposables.continuousPromptTitle,
            text = {
                Text(
                    "每次识别到新单号后，请拍摄本件包裹凭证并确认入库，成功后继续扫描下一件。沿用当前填写的重量、数量、品名和备注，请确认这些资料适用于本批包裹。\n\n" +
                        fields.filter { it.key != "tracking_no" }
                            .mapNotNull { field -> vm.draft[field.key]?.takeUnless { it.isBlank() }?.let { "${field.label}：$it" } }
                            .joinToString("\n")
                )
            }
        )
    }
    // Closing the camera also ends continuous mode if it was running.
    if (cameraOpen) {
        CameraScanner(vm) {
            cameraOpen = false
            if (vm.continuous) vm.changeContinuousMode(false)
        }
    }
}

/**
 * Entry composable used by setContent; its content comes from SharedComposables.themedAppContent.
 */
@Composable
fun PdaApp() = SharedComposables.themedAppContent()

@Composable
fun PdaTheme(content: @Composable () -> Unit) {
    // Only primary, primaryContainer, secondary and error are overridden. The pages use primary
    // for card titles, primaryContainer for the priority badge, secondary for notices and error
    // for errors.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = ComposeColor(0xFF1E5EA8),
            primaryContainer = ComposeColor(0xFFD6E4F7),
            secondary = ComposeColor(0xFF197447),
            error = ComposeColor(0xFFB3261E),
        ),
        content = content
    )
}

/** Action and extra of the hardware scanner's broadcast; set the PDA's scanner to these. */
const val SCAN_ACTION = "cn.bhzz.wms.pda.SCAN"
/**
 * Name of the string extra holding the scanned code; the receiver in PdaApp reads it.
 */
const val SCAN_EXTRA = "barcode"

@Composable
fun PdaApp(vm: PdaViewModel) {
    // Returning early means the heartbeat and scanner receiver below exist only while logged in,
    // and leaving composition cancels or unregisters them.
    if (!vm.loggedIn) {
        LoginPage(vm)
        return
    }
    val context = LocalContext.current
    // pdaHeartbeat runs in this effect's coroutine, which is cancelled when loggedIn changes or
    // the effect leaves composition.
    LaunchedEffect(vm.loggedIn) { pdaHeartbeat(vm) }
    DisposableEffect(vm.loggedIn) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts without the barcode extra are ignored.
                intent.getStringExtra(SCAN_EXTRA)?.let(vm::receiveBarcode)
            }
        }
        // The receiver is registered as exported, and onDispose unregisters it with the same
        // context, so each registration is paired with exactly one removal.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(SCAN_ACTION), ContextCompat.RECEIVER_EXPORTED)
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Back returns to home from any other screen; on home the default back behaviour applies.
    BackHandler(vm.screen != "home") { vm.navigate("home") }
    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (vm.screen != "home") TextButton({ vm.navigate("home") }, enabled = !vm.busy) { PdaIcon("home"); Text("首页") }
            // Screens missing from screenTitles, such as form, fall back to the title of the
            // current action.
            Text(screenTitles[vm.screen] ?: Operations.titles[vm.action].orEmpty(), Modifier.weight(1f).padding(8.dp), style = MaterialTheme.typography.titleMedium)
            TextButton(pdaRefreshAction(vm), enabled = !vm.busy) { PdaIcon("sync"); Text("刷新") }
        }
        if (vm.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error)
            if (vm.notice.isNotBlank()) Text(vm.notice, color = MaterialTheme.colorScheme.secondary)
            // Unknown screen names fall through to the home page.
            when (vm.screen) {
                "pool" -> PoolPage(vm)
                "work" -> WorkPage(vm)
                "services" -> ServicesPage(vm)
                "form" -> OperationPage(vm)
                "history" -> HistoryPage(vm)
                "notifications" -> NotificationsPage(vm)
                "profile" -> ProfilePage(vm)
                "stats" -> StatsPage(vm)
                "password" -> PasswordPage(vm)
                "settings" -> SettingsPage()
                "sync" -> SyncPage(vm)
                "lookup", "edit", "move" -> ParcelPage(vm)
                "reprint" -> ReprintPage(vm)
                else -> HomePage(vm)
            }
        }
    }
    // NativePrint is placed after the scrolling column rather than inside it.
    NativePrint(vm)
}

/**
 * Fixed titles shown in the top bar for each screen name.
 */
private val screenTitles = mapOf(
    "home" to "四海云仓", "pool" to "工单池", "work" to "工单", "services" to "服务项", "history" to "历史记录",
    "notifications" to "消息通知", "profile" to "个人中心", "stats" to "工作统计", "password" to "修改密码",
    "settings" to "设置", "sync" to "离线草稿", "lookup" to "包裹查询", "edit" to "包裹编辑", "move" to "包裹移库",
    "reprint" to "补打标签",
)

@Composable
fun LoginPage(vm: PdaViewModel) {
    // Credentials stay in saveable local state until submitted, while the server address lives on
    // the view model.
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var warehouseId by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().systemBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeading("四海云仓 PDA", "warehouse", "请登录仓库作业账号")
        // The server address is trimmed on every edit, so pasted surrounding spaces never reach
        // the view model.
        OutlinedTextField(vm.server, { vm.server = it.trim() }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("服务器地址") }, placeholder = { Text("https://") }, singleLine = true)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("用户名") }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        // Non-digit characters are dropped as they are typed, leaving only digits or an empty
        // value.
        OutlinedTextField(warehouseId, { warehouseId = it.filter(Char::isDigit) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("仓库编号（选填）") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        if (vm.error.isNotBlank()) Text(vm.error, color = MaterialTheme.colorScheme.error)
        // Login requires a non-blank username but only a non-empty password, so a password of
        // spaces is accepted.
        Button({ vm.login(username, password, warehouseId) }, Modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = !vm.busy && username.isNotBlank() && password.isNotEmpty()) { Text("登录") }
    }
}
