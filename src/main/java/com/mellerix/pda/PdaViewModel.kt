/*
 * Holds all state for the warehouse handheld screens as Compose observable properties and sends
 * every server call through api.request with the current server and token. Most user actions that
 * reach the network go through runRequest, which lets only one run at a time via busy and passes
 * failures to report; a 401 there wipes the session through clearSession. load refreshes whatever
 * the screen string names, so navigation methods first set screen, page and filters and then call
 * refresh. The operation form keeps its fields in draft, builds the request body in payload with a
 * request_id that changes whenever the content changes, and submitCurrent or nextWork then reset
 * the form. Account data and offline drafts are cached through store under keys built from server,
 * token, user and warehouse.
 */
package com.mellerix.pda

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Being an AndroidViewModel, its viewModelScope coroutines are cancelled when the view model is
 * cleared, which ends any running request.
 */
class PdaViewModel(application: Application) : AndroidViewModel(application) {
    val store = SessionStore(application)
    private val api = PdaApi()
    /**
     * Read once from store at construction; loggedIn starts true only when this stored token is
     * non-empty.
     */
    private var token = store.token()
    var loggedIn by mutableStateOf(token.isNotEmpty()); private set
    /**
     * Publicly writable so the login field can edit it; the normalized value is written to store
     * only after a successful login.
     */
    var server by mutableStateOf(store.server)
    /**
     * Selects the branch in load and is checked by receiveBarcode; a value matching no branch
     * loads nothing.
     */
    var screen by mutableStateOf("home"); private set
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf(""); private set
    var notice by mutableStateOf(""); private set
    var dashboard by mutableStateOf(JSONObject()); private set
    var rows by mutableStateOf<List<JSONObject>>(emptyList()); private set
    /**
     * Kept within 1..lastPage by turnPage and by load, which re-requests when the server reports
     * fewer pages.
     */
    var page by mutableStateOf(1); private set
    var lastPage by mutableStateOf(1); private set
    var filter by mutableStateOf(""); private set
    var detail by mutableStateOf(JSONObject()); private set
    /**
     * Operation key used in the "operations/$action" path, for Operations.fields in validation,
     * and to match dashboard items in nextWork.
     */
    var action by mutableStateOf("inbound"); private set
    /**
     * Field key to raw text; keys starting with "result." are gathered into a nested result object
     * by payload.
     */
    var draft by mutableStateOf<Map<String, String>>(emptyMap()); private set
    var workId by mutableStateOf<Long?>(null); private set
    var serviceId by mutableStateOf<Long?>(null); private set
    var serviceWork by mutableStateOf<JSONObject?>(null); private set
    /**
     * Continuous inbound scanning: scanPaused blocks further scans until the current parcel is
     * submitted, and receivedCodes remembers codes already confirmed in this run.
     */
    var continuous by mutableStateOf(false); private set
    var scanPaused by mutableStateOf(false); private set
    var scanNeedsPhoto by mutableStateOf(false); private set
    var scanCount by mutableStateOf(0); private set
    var scanMessage by mutableStateOf(""); private set
    /**
     * Names the draft key a scanned code goes into; blank means no field is selected, which
     * receiveBarcode reports instead of writing.
     */
    var scanTarget by mutableStateOf("tracking_no"); private set
    var scanEnabled by mutableStateOf(true)
    var options by mutableStateOf(JSONObject()); private set
    var profile by mutableStateOf(JSONObject()); private set
    var lookupResult by mutableStateOf(JSONObject()); private set
    var search by mutableStateOf("")
    var historyStatus by mutableStateOf("")
    var dateFrom by mutableStateOf("")
    var dateTo by mutableStateOf("")
    var printDocument by mutableStateOf<JSONObject?>(null); private set
    var selectedService by mutableStateOf<JSONObject?>(null); private set
    var photos by mutableStateOf<List<PdaPhoto>>(emptyList()); private set
    var orderInfo by mutableStateOf(JSONObject()); private set
    /**
     * Tracking numbers already verified against the parcels in orderInfo; validation compares it
     * as a whole set with the expected set.
     */
    var scannedCodes by mutableStateOf<Set<String>>(emptySet()); private set
    var autoComplete by mutableStateOf(false)
    var offlineDrafts by mutableStateOf<List<JSONObject>>(emptyList()); private set
    /**
     * lastPayload holds the last action:payload signature; while it is blank, payload keeps the
     * current requestId instead of creating a new one.
     */
    private var requestId = UUID.randomUUID().toString(); private var lastPayload = ""
    /**
     * Encoded photos keyed by their negative local id, held until upload succeeds and the id is
     * replaced by the server's.
     */
    private val pendingImages = mutableMapOf<Long, String>()
    /**
     * Insertion-ordered, so first() in submitCurrent removes the oldest code when the cap is
     * passed.
     */
    private val receivedCodes = linkedSetOf<String>()

    /**
     * With a stored session, restores profile and options from the per-account cache before the
     * network refresh; a broken cache only sets error and refresh still runs. Drafts are loaded
     * only when a profile was cached, since draftScope needs its user and warehouse ids.
     */
    init {
        if (loggedIn) {
            runCatching {
                val cached = JSONObject(store.readPrivate(accountCacheKey()).ifBlank { "{}" })
                profile = cached.optJSONObject("profile") ?: JSONObject()
                options = cached.optJSONObject("options") ?: JSONObject()
                if (profile.length() > 0) loadDrafts()
            }.onFailure { error = "本机资料读取失败，请联网刷新" }
            refresh()
        }
    }
    /**
     * Returns at once while busy, so a second tap during a request is dropped, not queued. busy is
     * reset in finally, so a failed block still frees the next request.
     */
    private fun runRequest(block: suspend () -> Unit) {
        if (busy) return; busy = true; error = ""; notice = ""; viewModelScope.launch {
            try { block() } catch (e: Exception) { report(e) } finally { busy = false }
        }
    }
    /**
     * These operations require every parcel of the loaded order to be scanned before submit and
     * send the scanned list with the payload.
     */
    private val verifiedActions = setOf("pick", "pack", "send-pack")

    /**
     * Clears the token both in store and in memory and resets every screen and form field, plus a
     * fresh requestId, so nothing carries into the next login; server is kept.
     */
    private fun clearSession() {
        store.saveToken(""); token = ""; loggedIn = false; screen = "home"; dashboard = JSONObject()
        rows = emptyList(); detail = JSONObject(); draft = emptyMap(); workId = null; serviceId = null
        serviceWork = null; page = 1; lastPage = 1; filter = ""
        notice = ""; continuous = false; scanPaused = false; scanNeedsPhoto = false; scanCount = 0
        receivedCodes.clear(); scanMessage = ""; options = JSONObject(); profile = JSONObject(); lookupResult = JSONObject()
        selectedService = null; photos = emptyList(); orderInfo = JSONObject(); scannedCodes = emptySet()
        offlineDrafts = emptyList(); printDocument = null; search = ""; historyStatus = ""
        dateFrom = ""; dateTo = ""; requestId = UUID.randomUUID().toString(); lastPayload = ""
        pendingImages.clear()
    }
    /**
     * Sent with an empty token. server is stored only after the login call returns, so a failed
     * login leaves the saved server unchanged.
     */
    fun login(username: String, password: String, warehouseId: String) = runRequest {
        val normalizedServer = api.normalize(server)
        val payload = JSONObject().put("username", username.trim()).put("password", password)
            .put("device_id", store.deviceId)
        // warehouse_id is sent only when the user entered one.
        if (warehouseId.isNotBlank()) payload.put("warehouse_id", warehouseId.trim())
        val result = api.request(normalizedServer, "", "login", payload)
        store.server = normalizedServer; server = normalizedServer
        token = result.getString("token"); store.saveToken(token); loggedIn = true; screen = "home"
        // dashboard is emptied first so that if the dashboard request throws, the previous
        // account's data is not left on screen.
        dashboard = JSONObject(); dashboard = api.request(server, token, "dashboard"); loadAccount()
    }
    /**
     * clearSession runs only after the server accepts the logout; any failure except a 401 leaves
     * the session in place with an error shown.
     */
    fun logout() = runRequest { api.request(server, token, "logout", JSONObject()); clearSession() }
    fun refresh() = runRequest { load() }
    /**
     * Called from inside runRequest blocks and other suspend methods; it only reads state set
     * beforehand and fills the matching fields.
     */
    private suspend fun load() {
        when (screen) {
            "home" -> { dashboard = api.request(server, token, "dashboard"); loadAccount() }
            "pool", "services" -> {
                // The pool list is filtered by type, the services list by the biz_no of
                // serviceWork, or an empty value when none is set.
                val path = if (screen == "pool") "work-orders/pool?page=$page&type=${URLEncoder.encode(filter, "UTF-8")}"
                else "services?page=$page&service_no=${URLEncoder.encode(serviceWork?.optString("biz_no") ?: "", "UTF-8")}"
                // coerceAtLeast keeps lastPage at 1 or more, which turnPage's coerceIn needs.
                val paged = api.request(server, token, path); lastPage = paged.optInt("last_page", 1).coerceAtLeast(1)
                // Example: on page 5 when last_page is now 3, page becomes 3 and load runs again
                // to fetch that page instead of showing an empty list.
                if (page > lastPage) { page = lastPage; load() } else rows = records(paged.optJSONArray("data"))
            }
            "work" -> detail = api.request(server, token, "work-orders/$workId")
            "history", "notifications" -> {
                // Every history filter is sent, URL-encoded, even when empty; unlike the pool
                // branch there is no re-fetch when page exceeds last_page.
                val endpoint = if (screen == "notifications") "notifications?page=$page"
                else "history?page=$page&type=${encode(filter)}&status=${encode(historyStatus)}&biz_no=${encode(search)}&date_from=${encode(dateFrom)}&date_to=${encode(dateTo)}"
                val paged = api.request(server, token, endpoint); rows = records(paged.optJSONArray("data")); lastPage = paged.optInt("last_page", 1).coerceAtLeast(1)
            }
            "profile", "sync", "stats", "password", "settings" -> { profile = api.request(server, token, "profile"); loadDrafts() }
        }
    }
    /**
     * Ignored while busy. Leaves continuous scanning, clears scanTarget, paging, rows and
     * serviceWork before loading the target; filter is kept.
     */
    fun navigate(target: String) {
        if (busy) return
        continuous = false; scanPaused = false; scanNeedsPhoto = false; scanMessage = ""; scanTarget = ""; screen = target; page = 1; lastPage = 1; rows = emptyList(); error = ""; notice = ""; serviceWork = null
        refresh()
    }
    /**
     * serviceWork is kept so load scopes the services list to that work order's biz_no.
     */
    fun openServices(work: JSONObject) {
        if (busy) return
        serviceWork = work; screen = "services"; page = 1; lastPage = 1; rows = emptyList(); error = ""; notice = ""; refresh()
    }
    fun filter(type: String) { if (busy) return; filter = type; page = 1; refresh() }
    /**
     * Clamped to 1..lastPage; at page 1 a delta of -1 stays on page 1 but still reloads.
     */
    fun turnPage(delta: Int) { if (busy) return; page = (page + delta).coerceIn(1, lastPage); refresh() }
    /**
     * After the claim succeeds, the detail is loaded inside the same request, so busy covers both
     * calls.
     */
    fun claim(id: Long) = runRequest { api.request(server, token, "work-orders/$id/claim", JSONObject()); workId = id; detail = JSONObject(); screen = "work"; load() }
    fun openWork(id: Long) { if (busy) return; workId = id; detail = JSONObject(); screen = "work"; error = ""; notice = ""; refresh() }
    /**
     * Starts a fresh form with a new requestId and no photos, order data or scans. Example:
     * openForm("pick", work with biz_no X) gives draft {order_no: X}; for inbound, shelve or
     * exception X goes into tracking_no, and exception also gets the default type.
     */
    fun openForm(operation: String, work: JSONObject? = null, item: JSONObject? = null) {
        if (busy) return
        continuous = false; scanPaused = false; scanNeedsPhoto = false; scanMessage = ""; selectedService = item; photos = emptyList(); orderInfo = JSONObject(); scannedCodes = emptySet()
        requestId = UUID.randomUUID().toString(); lastPayload = ""; pendingImages.clear()
        // Both become null when no work or item is given.
        action = operation; workId = work?.optLong("id"); serviceId = item?.optLong("id")
        draft = work?.let { mapOf((if (operation in setOf("inbound", "shelve", "exception")) "tracking_no" else "order_no") to it.optString("biz_no")) }.orEmpty() +
            if (operation == "exception") mapOf("type" to "破損") else emptyMap()
        // The scan target starts at the first field of the operation.
        screen = "form"; error = ""; notice = ""; scanTarget = Operations.fields(operation).first().key
    }
    /**
     * Any key outside this list gives a blank target, so later scans ask the user to pick a field.
     */
    fun selectScanTarget(key: String) { scanTarget = key.takeIf { it in setOf("tracking_no", "order_no", "location_code", "container_no", "verify", "label_code") }.orEmpty() }
    /**
     * Only for inbound forms not tied to a work order. Enabling validates every field except
     * tracking_no and skips the photo check, then clears tracking_no and the per-run counters;
     * disabling only resets the flags and keeps receivedCodes.
     */
    fun changeContinuousMode(enabled: Boolean) {
        if (busy || action != "inbound" || workId != null) return
        if (enabled) {
            val error = validation(ignoreBarcode = true)
            if (error.isNotEmpty()) { this.error = error; return }
            draft = draft - "tracking_no"; scanCount = 0; receivedCodes.clear(); notice = ""; this.error = ""
            scanMessage = "等待扫码"
        }
        continuous = enabled; scanPaused = false; scanNeedsPhoto = false; scanTarget = "tracking_no"
    }
    fun receiveBarcode(raw: String) {
        if (!loggedIn || !scanEnabled) return
        // 去掉首尾空格及所有控制字符
        val code = raw.trim { it <= ' ' }
        if (code.isBlank() || code.length > 100 || code.any(Char::isISOControl)) {
            scanMessage = "条码为空、过长或含控制字符，请重新扫码"
            return
        }
        // edit ignores input while busy, so the scan is refused with a message asking for a
        // rescan.
        if (busy) {
            scanMessage = "正在处理上一件，本次未接收：$code，请稍后重扫"
            return
        }
        // On parcel lookup screens a location or label scan fills that field; any other target
        // runs a lookup with the code.
        if (screen in setOf("lookup", "edit", "move", "reprint")) {
            if (scanTarget in setOf("location_code", "label_code")) edit(scanTarget, code)
            else { search = code; lookupParcel() }
            return
        }
        // Scans on any other screen are ignored without a message.
        if (screen != "form") return
        if (continuous && scanPaused) {
            scanMessage = "已暂停，请先核实上次入库结果，本次未接收：$code"
            return
        }
        // Stops a parcel already confirmed in this run from being submitted again.
        if (continuous && code in receivedCodes) {
            scanMessage = "本轮已入库，请勿重复扫描：$code"
            return
        }
        // Continuous mode always writes to tracking_no, whatever field is selected.
        val target = if (continuous) "tracking_no" else scanTarget
        // Example: expected {A, B}; scanning A shows 1/2, scanning B shows 2/2, and with
        // autoComplete the matching set triggers submitAndNext. A code outside the order or
        // already scanned is refused.
        if (target == "verify") {
            val expected = records(orderInfo.optJSONObject("order")?.optJSONArray("parcels"))
                .map { it.optString("tracking_no") }.filter(String::isNotBlank).toSet()
            if (expected.isEmpty()) { scanMessage = "请先加载订单包裹"; return }
            if (code !in expected) { scanMessage = "此包裹不属于当前订单：$code"; return }
            if (code in scannedCodes) { scanMessage = "已核对，请勿重复扫描：$code"; return }
            scannedCodes = scannedCodes + code
            scanMessage = "已核对 ${scannedCodes.size}/${expected.size}：$code"
            // busy was checked above, so this submit is not dropped by runRequest.
            if (autoComplete && scannedCodes == expected) submitAndNext()
            return
        }
        // Blank target here means the user has not selected a field.
        if (target.isBlank()) {
            scanMessage = "请先选择单号或库位输入框，再重新扫码：$code"
            return
        }
        edit(target, code)
        scanMessage = "已识别：$code"
        // Each parcel pauses scanning until a photo is taken and it is submitted; submitCurrent
        // clears the pause on success.
        if (continuous) {
            scanNeedsPhoto = true; scanPaused = true
            scanMessage = "已识别：$code，请拍摄本件凭证，确认入库后继续"
        }
    }
    /**
     * Ignored while busy. Free-text fields keep line breaks but lose carriage returns; other
     * fields lose both, so a scanned code with a trailing CRLF ends up on one line.
     */
    fun edit(key: String, value: String) = if (!busy) {
        val cleaned = if (key in setOf("feedback_text", "description", "note", "remark", "loading_info")) {
            value.replace("\r", "")
        } else value.replace("\r", "").replace("\n", "")
        // Only a real change renews requestId; changing the order or tracking number drops the
        // loaded order and its scans, since they belong to the old number.
        if (draft[key] != cleaned) {
            draft = draft + (key to cleaned); requestId = UUID.randomUUID().toString(); lastPayload = ""
            if (key in setOf("order_no", "tracking_no")) { orderInfo = JSONObject(); scannedCodes = emptySet() }
        }
        Unit
    } else Unit
    /**
     * Returns the first error message in check order, or an empty string when the form can be
     * sent.
     */
    fun validation(ignoreBarcode: Boolean = false): String {
        if (action !in Operations.titles) return "不支持的作业类型"
        if (action == "service" && serviceId == null) return "请先选择附加服务项"
        Operations.fields(action).forEach { field ->
            if (ignoreBarcode && field.key == "tracking_no") return@forEach
            val v = (draft[field.key] ?: "").trim()
            if (field.required && v.isBlank()) return "请填写${field.label}"
            // Rejects text that is not a number, negative, NaN or infinite. Example: "1e6" passes
            // here but fails the next check for exceeding 100000.
            if (field.numeric && v.isNotBlank() && ((v.toDoubleOrNull() ?: return "${field.label}必须为非负数字") < 0 || !v.toDouble().isFinite())) return "${field.label}必须为非负数字"
            if (field.numeric && v.isNotBlank() && v.toDouble() > 100_000) return "${field.label}不能超过 100000"
            // Quantity must parse as an integer: "2.5" gives null, counted as 0, so it is
            // rejected.
            if (field.key == "quantity" && v.isNotBlank() && (v.toIntOrNull() ?: 0) < 1) return "数量必须为 1 到 100000 的整数"
            // The numeric check allows 0, so weighing needs this extra rule for actual weight.
            if (action == "weigh" && field.key == "actual_weight" && v.toDoubleOrNull() == 0.0) return "核重实重必须大于 0"
            val maxLength = when (field.key) { "parcel_name", "product_name" -> 200; "location_code", "order_no", "tracking_no", "container_no" -> 100; "description", "remark", "note" -> 300; else -> null }
            // Counts code points, so a character outside the Basic Multilingual Plane counts as
            // one.
            if (maxLength != null && v.codePointCount(0, v.length) > maxLength) return "${field.label}不能超过 $maxLength 字"
        }
        // Skipped with ignoreBarcode, so continuous mode can start before any photo exists.
        if (!ignoreBarcode && needsPhoto() && photos.isEmpty()) return "请拍照上传作业凭证"
        if (action == "service") {
            // Must be exactly "true" or "false"; any other text fails toBooleanStrictOrNull.
            if ((draft["result.confirmed"] ?: "").toBooleanStrictOrNull() == null) return "请确认服务执行结果"
            // Checks rest on substrings of the upper-cased service type code; a code containing
            // both MODEL and COUNT gets both checks.
            val type = selectedService?.optJSONObject("service_type")?.optString("code").orEmpty().uppercase()
            if ("MODEL" in type && ((draft["result.actual_model"] ?: "").isBlank() || (draft["result.model_matches"] ?: "").toBooleanStrictOrNull() == null)) return "请填写实际型号并确认型号核对结果"
            if ("COUNT" in type || "QUANTITY" in type) {
                val actualQuantity = draft["result.actual_quantity"] ?: ""
                // Unlike quantity, 0 is allowed for the actual counted quantity.
                if ((actualQuantity.toIntOrNull() ?: -1) !in 0..100_000 ||
                    (draft["result.quantity_matches"] ?: "").toBooleanStrictOrNull() == null
                ) return "请填写实际数量并确认数量核对结果"
            }
        }
        // receiveBarcode adds only expected codes, so equal sets mean every parcel was scanned.
        if (action in verifiedActions) {
            val expected = records(orderInfo.optJSONObject("order")?.optJSONArray("parcels"))
                .map { it.optString("tracking_no") }.filter(String::isNotBlank).toSet()
            if (expected.isEmpty()) return "请先加载订单并核对包裹"
            if (scannedCodes != expected) return "请扫描核对订单的全部包裹"
        }
        return ""
    }
    fun submit() = runRequest { submitCurrent(advance = false) }
    /**
     * Validation errors are thrown so runRequest shows them through report. Pending photos are
     * uploaded first so payload can include their server ids.
     */
    private suspend fun submitCurrent(advance: Boolean) {
        validation().let { if (it.isNotEmpty()) throw IllegalArgumentException(it) }
        val result = try {
            uploadPendingPhotos(); api.request(server, token, "operations/$action", payload())
        } catch (e: Exception) {
            // The outcome of a failed submit is unknown, so continuous scanning pauses instead of
            // taking the next code.
            if (continuous) {
                scanPaused = true
                scanMessage = "入库未确认：${draft["tracking_no"] ?: ""}。请核实后台结果；停止连续模式后可检查表单，勿盲目重试。"
            }
            throw e
        }
        notice = "${result.optString("message", "操作完成")} ${result.optString("biz_no")}"
        if (continuous) {
            // Keeps at most 1000 codes by dropping the oldest.
            receivedCodes.add(draft["tracking_no"] ?: ""); scanCount += 1
            if (receivedCodes.size > 1000) receivedCodes.remove(receivedCodes.first())
            // Only tracking_no is cleared, so the other inbound fields carry over to the next
            // parcel; the new requestId keeps it from counting as the same request.
            draft = draft - "tracking_no"; scanMessage = "入库成功：${result.optString("biz_no")}，可扫描下一件"; photos = emptyList(); requestId = UUID.randomUUID().toString(); lastPayload = ""; scanNeedsPhoto = false; scanPaused = false
            return
        }
        if (advance) {
            nextWork(workId)
            return
        }
        // Read before workId is cleared below.
        val returnHome = workId != null
        draft = if (action == "exception") mapOf("type" to "破損") else emptyMap()
        workId = null; serviceId = null; photos = emptyList(); orderInfo = JSONObject()
        scannedCodes = emptySet(); selectedService = null; requestId = UUID.randomUUID().toString(); lastPayload = ""
        // Service forms return to the services list, work-linked forms go home, and standalone
        // forms stay open with a cleared draft.
        if (action == "service") { screen = "services"; rows = emptyList(); load() }
        else if (returnHome) { screen = "home"; load() }
    }
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    /**
     * The cache is written only after both requests succeed; loadDrafts can then still throw if
     * the profile lacks user or warehouse ids.
     */
    private suspend fun loadAccount() {
        options = api.request(server, token, "options")
        profile = api.request(server, token, "profile")
        store.writePrivate(accountCacheKey(), JSONObject().put("profile", profile).put("options", options).toString())
        loadDrafts()
    }
    /**
     * Hashing server and token gives each login its own cache entry without the token appearing in
     * the key as text.
     */
    private fun accountCacheKey(): String = "account:" + MessageDigest.getInstance("SHA-256")
        .digest("$server:$token".toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Lookup, history, stats and sync need only a login. Other keys map to a permission, such as
     * edit to inbound, move to shelve, or "send-pack" to "send_pack"; an object is read by key, an
     * array by membership, and a missing entry means false.
     */
    fun canUse(key: String): Boolean = if (key in setOf("lookup", "history", "stats", "sync")) loggedIn else {
        val permissionKey = when (key) { "edit" -> "inbound"; "move" -> "shelve"; "reprint" -> "inbound"; "shipped" -> "ship"; else -> key.replace('-', '_') }
        // 权限可能以对象（键 -> 布尔）或字符串数组的形式下发
        options.optJSONObject("permissions")?.optBoolean(permissionKey, false)
            ?: options.optJSONArray("permissions")?.let { permissions ->
                (0 until permissions.length()).any { permissions.optString(it) == permissionKey }
            } ?: false
    }
    /**
     * navigate does not reset filter, so the type set here survives into the history request.
     */
    fun openHistory(type: String = "") { if (!busy) { filter = type; navigate("history") } }
    /**
     * Replaces the whole draft with the parcel's fields; the isNull check turns JSON nulls into
     * empty strings.
     */
    fun lookupParcel() = runRequest {
        if (search.isBlank()) throw IllegalArgumentException("请填写快递单号")
        lookupResult = api.request(server, token, "parcels/lookup?tracking_no=${encode(search.trim())}")
        val parcel = lookupResult.optJSONObject("parcel") ?: JSONObject()
        // Fields missing from the response become empty strings as well.
        draft = listOf("tracking_no", "product_name", "parcel_name", "quantity", "remark", "courier_id", "client_id", "client_member_id")
            .associateWith { if (parcel.isNull(it)) "" else parcel.optString(it) }
        requestId = UUID.randomUUID().toString(); lastPayload = ""
    }
    fun saveParcel() = runRequest {
        // Falls back to the search box when the draft has no tracking number.
        val no = draft["tracking_no"]?.takeIf(String::isNotBlank) ?: search.trim()
        val payload = JSONObject().put("tracking_no", no)
        if (payload.optString("tracking_no").isBlank()) throw IllegalArgumentException("请先查询包裹")
        listOf("product_name", "parcel_name", "quantity", "remark", "courier_id", "client_id", "client_member_id").forEach { key ->
            draft[key]?.let { value ->
                if (key == "quantity" && value.toIntOrNull()?.let { it !in 1..100_000 } != false) {
                    throw IllegalArgumentException("数量必须为 1 到 100000 的整数")
                }
                // Blank courier and client ids are left out; other fields are sent even when
                // blank.
                if (key !in setOf("courier_id", "client_id") || value.isNotBlank())
                    payload.put(key, value.trim())
            }
        }
        lookupResult = api.request(server, token, "parcels/update", payload); notice = "包裹资料已保存"
    }
    fun moveParcel() = runRequest {
        val location = (draft["location_code"] ?: "").trim()
        val no = draft["tracking_no"]?.takeIf(String::isNotBlank) ?: search.trim()
        if (location.isBlank() || no.isBlank()) throw IllegalArgumentException("请填写快递单号和目标库位")
        lookupResult = api.request(server, token, "parcels/move", JSONObject().put("tracking_no", no).put("location_code", location)); notice = "移库完成"
    }
    fun recommendLocation() = runRequest {
        val no = draft["tracking_no"]?.takeIf(String::isNotBlank) ?: search.trim()
        if (no.isBlank()) throw IllegalArgumentException("请填写快递单号")
        val result = api.request(server, token, "locations/recommend?tracking_no=${encode(no)}")
        // Copies options before adding the list, so other keys stay and a new object is assigned
        // for Compose to observe.
        options = JSONObject(options.toString()).put("recommended_locations", result.optJSONArray("locations") ?: JSONArray())
        notice = if ((result.optJSONArray("locations")?.length() ?: 0) == 0) "没有符合条件的可用库位" else "已加载可用库位，请选择"
    }
    /**
     * Example: kind "forecast" with "FC1" gives "tracking-print/FC1/lodop"; tracking and parcel
     * kinds pass the number URL-encoded in the query, the others place bizNo in the path as given.
     */
    fun requestPrint(kind: String, bizNo: String, templateId: Long? = null) = runRequest {
        val path = when (kind) {
            "service" -> "services/$bizNo/print"
            "terminate" -> "terminate/tasks/$bizNo/print"
            "forecast" -> listOf(if (bizNo.startsWith("FC")) "tracking-print" else "order-print", "lodop")
            "tracking" -> "order-print/lodop?tracking_no=${encode(bizNo)}"
            "parcel", "parcel-lodop" -> "parcel-print/lodop?tracking_no=${encode(bizNo)}"
            "stock-print" -> "stock-prints/$bizNo/print"
            "recharge" -> "recharges/$bizNo/print"
            else -> "work-orders/$bizNo/print"
        }
        val endpoint = when (path) {
            is List<*> -> "${path[0] as String}/$bizNo/${path[1] as String}"
            else -> path as String
        }
        // An explicit template id wins; service, terminate, stock-print and recharge send none;
        // other kinds use the first lodop template in options, if any.
        val requestedTemplateId = templateId ?: when (kind) {
            "service", "terminate", "stock-print", "recharge" -> null
            else -> options.optJSONArray("lodop_templates")?.takeIf { it.length() > 0 }?.optJSONObject(0)?.optLong("id")
        }
        val body = requestedTemplateId?.let { JSONObject().put("template_id", it) }
        // If the failure message mentions a template, the same body is retried at the "/web"
        // endpoint; other failures propagate to runRequest.
        val result = runCatching { api.request(server, token, endpoint, body) }
            .getOrElse { if ("模板" in it.message.orEmpty()) api.request(server, token, "$endpoint/web", body) else throw it }
        // The UI clears it through consumePrint once it has been handled.
        printDocument = result.put("auto_close", true)
        notice = "打印内容已生成"
    }
    fun consumePrint() { printDocument = null }
    fun changeDuty(enabled: Boolean) = runRequest { profile = api.request(server, token, "duty", JSONObject().put("on_duty", enabled)) }
    fun changePassword(current: String, password: String, confirmation: String) = runRequest {
        api.request(server, token, "password", JSONObject().put("current_password", current).put("password", password).put("password_confirmation", confirmation))
        // logout() would be dropped here, since this request is still running.
        api.request(server, token, "logout", JSONObject()); clearSession()
        notice = "密码已修改"
    }
    fun uploadPhoto(path: String) = runRequest {
        // The limit counts both pending and uploaded photos.
        if (photos.size >= 20) throw IllegalArgumentException("最多上传 20 张凭证照片")
        val image = withContext(Dispatchers.IO) { encodedPhoto(path) }
        // 未上传的照片使用负数编号，上传成功后换成服务端编号
        val localId = -((System.nanoTime() and Long.MAX_VALUE).coerceAtLeast(1L))
        // The photo is recorded before upload, so on failure it stays pending and submitCurrent or
        // saveOfflineDraft can use it later.
        pendingImages[localId] = image
        photos = photos + PdaPhoto(localId, path)
        requestId = UUID.randomUUID().toString(); lastPayload = ""
        try {
            uploadPendingPhotos()
        } catch (e: Exception) {
            notice = "照片暂存本机，尚未上传；可保存离线草稿后手动同步"
            throw e
        }
    }

    /**
     * Works on a snapshot of pending photos; each is swapped for its server id right after its
     * upload, so a failure partway leaves earlier photos uploaded and the rest pending.
     */
    private suspend fun uploadPendingPhotos() {
        photos.filter { it.id < 0 }.forEach { photo ->
            val image = pendingImages[photo.id] ?: throw IllegalStateException("本机照片已失效，请重新拍照")
            val result = api.request(server, token, "media", JSONObject().put("image_base64", image))
            photos = photos.map { if (it.id == photo.id) PdaPhoto(result.getLong("id"), photo.path) else it }
            pendingImages.remove(photo.id)
        }
    }
    /**
     * Ignored while busy; removing a photo changes the payload, so requestId is renewed.
     */
    fun removePhoto(id: Long) = if (!busy) {
        photos = photos.filterNot { it.id == id }; pendingImages.remove(id); requestId = UUID.randomUUID().toString(); lastPayload = ""
    } else Unit
    /**
     * Clears the previous order first so a failed lookup leaves none loaded. The order number is
     * preferred over the tracking number.
     */
    fun prepareOrder() = runRequest {
        orderInfo = JSONObject(); scannedCodes = emptySet(); val code = draft["order_no"]?.takeIf(String::isNotBlank) ?: draft["tracking_no"].orEmpty()
        if (code.isBlank()) throw IllegalArgumentException("请填写或扫描订单号、包裹号")
        orderInfo = api.request(server, token, "orders/lookup?code=${encode(code.trim())}&action=${encode(action)}")
        // workId becomes null when the response has no work order.
        workId = orderInfo.optJSONObject("work_order")?.optLong("id")
        // Written straight into draft, bypassing edit, so the order data just loaded is not
        // discarded.
        orderInfo.optJSONObject("order")?.optString("order_no")?.takeIf(String::isNotBlank)?.let { draft = draft + ("order_no" to it) }
        scanTarget = "verify"
    }

    private fun needsPhoto(): Boolean = action in setOf("inbound", "exception", "service") ||
        (action == "weigh" && draft["weigh_mode"] == "floor_scale")

    private fun payload(): JSONObject {
        val payload = JSONObject(); val result = JSONObject()
        // Sorted keys give a fixed insertion order, so the same draft yields the same signature
        // string.
        draft.toSortedMap().forEach { (key, value) ->
            val text = value.trim(); if (text.isBlank()) return@forEach
            when {
                // Must hold JSON array text; otherwise JSONArray throws and the request is
                // reported as an error.
                key == "split_children" -> result.put("split_children", JSONArray(text))
                // Example: {"result.confirmed": "true", "result.actual_quantity": "3"} becomes
                // result {actual_quantity: 3, confirmed: true}.
                key.startsWith("result.") -> result.put(key.removePrefix("result."), when (key.removePrefix("result.")) {
                    "model_matches", "quantity_matches", "confirmed", "damaged" -> text.toBooleanStrictOrNull() ?: throw IllegalArgumentException("请确认服务核对结果")
                    "actual_quantity", "parcel_id" -> text.toLongOrNull() ?: throw IllegalArgumentException("实际数量或包裹编号必须为整数")
                    else -> text
                })
                else -> payload.put(key, text)
            }
        }
        if (result.length() > 0) payload.put("result", result)
        workId?.let { payload.put("work_order_id", it) }; serviceId?.let { payload.put("item_id", it) }
        // Only uploaded photos with server ids are sent.
        photos.filter { it.id > 0 }.takeIf { it.isNotEmpty() }?.let { payload.put("photo_ids", JSONArray(it.map(PdaPhoto::id))) }
        if (needsPhoto()) payload.put("evidence_required", true)
        if (action in verifiedActions) {
            payload.put("verify_scans", true)
            payload.put("scanned_tracking_nos", JSONArray(scannedCodes.sorted()))
        }
        if (action == "weigh" && !payload.has("weigh_mode")) {
            payload.put("weigh_mode", "manual")
        }
        // 载荷内容变化时换用新的 request_id
        val signature = "$action:$payload"; if (lastPayload.isNotBlank() && lastPayload != signature) requestId = UUID.randomUUID().toString()
        lastPayload = signature; return payload.put("request_id", requestId)
    }
    /**
     * Moves to the next task without submitting the current one.
     */
    fun skipWork() = runRequest { nextWork(workId) }
    fun submitAndNext() = runRequest { submitCurrent(advance = true) }
    /**
     * Reloads the dashboard and picks the first item in "mine" whose type maps to the current
     * action, that is not the previous work order and not finished or cancelled, then resets the
     * form and leaves continuous mode.
     */
    private suspend fun nextWork(previous: Long?) {
        dashboard = api.request(server, token, "dashboard")
        val next = records(dashboard.optJSONArray("mine")).firstOrNull { candidate ->
            val candidateAction = Operations.types[candidate.optString("type")]
            candidateAction == action && (previous == null || candidate.optLong("id") != previous) &&
                candidate.optString("status") !in setOf("已完成", "completed", "cancelled", "已取消")
        }
        draft = emptyMap(); photos = emptyList(); orderInfo = JSONObject(); scannedCodes = emptySet()
        selectedService = null; serviceId = null; continuous = false; scanNeedsPhoto = false; scanPaused = false; pendingImages.clear()
        requestId = UUID.randomUUID().toString(); lastPayload = ""
        // With nothing left, returns to the pool filtered by the first type key that maps to this
        // action.
        if (next == null) { workId = null; screen = "pool"; filter = Operations.types.entries.firstOrNull { it.value == action }?.key.orEmpty(); page = 1; load(); return }
        workId = next.optLong("id")
        if (action == "service") { serviceWork = next; screen = "services"; page = 1; load(); return }
        // Prefills the form the same way openForm does.
        draft = mapOf(if (action in setOf("inbound", "shelve", "exception")) "tracking_no" to next.optString("biz_no") else "order_no" to next.optString("biz_no")) + if (action == "exception") mapOf("type" to "破損") else emptyMap()
        screen = "form"; scanTarget = Operations.fields(action).first().key
    }

    /**
     * Prefers the profile's user and warehouse, falling back to the dashboard; without both ids
     * require throws, so drafts stay unavailable until account data is loaded.
     */
    private val draftScope: String get() {
        val user = profile.optJSONObject("user") ?: dashboard.optJSONObject("user")
        val userId = user?.optLong("id") ?: 0L
        val warehouseId = (profile.optJSONObject("warehouse") ?: dashboard.optJSONObject("warehouse"))
            ?.optLong("id") ?: 0L
        require(userId > 0 && warehouseId > 0) { "请联网刷新员工和仓库资料后再使用草稿" }
        return "drafts:$server:$userId:$warehouseId"
    }

    private fun loadDrafts() {
        // An empty stored value is read as no drafts.
        offlineDrafts = records(JSONArray(store.readPrivate(draftScope).ifBlank { "[]" }))
    }

    /**
     * The payload's request_id becomes the draft id, so saving an unchanged form again replaces
     * the earlier entry instead of adding one.
     */
    fun saveOfflineDraft() = runRequest {
        validation().takeIf(String::isNotBlank)?.let { throw IllegalArgumentException(it) }
        val payload = payload()
        // Reloaded so the list written back starts from what is stored.
        loadDrafts()
        val local = JSONObject().put("id", payload.getString("request_id")).put("action", action)
            .put("title", Operations.titles[action]).put("biz_no", draft["tracking_no"] ?: draft["order_no"] ?: "")
            .put("created_at", System.currentTimeMillis()).put("payload", payload)
        // Pending photos are kept as encoded strings and uploaded during sync.
        val encodedPhotos = photos.filter { it.id < 0 }.map { photo ->
            pendingImages[photo.id] ?: throw IllegalStateException("照片已失效，请重新拍摄")
        }
        local.put("pending_photos", JSONArray(encodedPhotos))
        val next = offlineDrafts.filterNot { it.optString("id") == local.optString("id") } + local
        store.writePrivate(draftScope, JSONArray(next).toString()); offlineDrafts = next
        notice = "已加密保存到本机，尚未提交仓库；请联网后手动同步"
    }

    fun syncDraft(id: String) = runRequest {
        // Kotlin's error throws IllegalStateException, which report shows as the message.
        loadDrafts(); val draft = offlineDrafts.firstOrNull { it.optString("id") == id } ?: error("草稿不存在")
        // 逐张上传暂存照片，每传成功一张就写回本机草稿
        val pendingPhotos = draft.optJSONArray("pending_photos") ?: JSONArray()
        while (pendingPhotos.length() > 0) {
            val uploaded = api.request(server, token, "media", JSONObject().put("image_base64", pendingPhotos.getString(0)))
            val payload = draft.getJSONObject("payload")
            val ids = payload.optJSONArray("photo_ids") ?: JSONArray()
            ids.put(uploaded.getLong("id"))
            payload.put("photo_ids", ids); pendingPhotos.remove(0); draft.put("pending_photos", pendingPhotos)
            // The draft object is the same one held in offlineDrafts, so writing the list stores
            // each uploaded photo id and a later sync does not upload it again.
            store.writePrivate(draftScope, JSONArray(offlineDrafts).toString())
        }
        // Sends the stored payload with its original request_id; the draft is removed only after
        // this succeeds.
        api.request(server, token, "operations/${draft.getString("action")}", draft.getJSONObject("payload"))
        val next = offlineDrafts.filterNot { it.optString("id") == id }
        store.writePrivate(draftScope, JSONArray(next).toString()); offlineDrafts = next; notice = "草稿已同步，服务端确认作业完成"
    }

    /**
     * Skipped when logged out or busy. The token is captured first so a 401 from an old session
     * after a new login is ignored.
     */
    suspend fun heartbeat() {
        if (!loggedIn || busy) return
        val requestToken = token
        try {
            api.request(server, requestToken, "heartbeat", JSONObject().put("page", screen))
        } catch (e: Exception) {
            // Rethrown so coroutine cancellation is not treated as a request failure.
            if (e is CancellationException) throw e
            // 仅当会话未变且没有其他请求进行时才处理登录过期
            if (requestToken == token && e is ApiException && e.status == 401 && !busy) report(e)
        }
    }
    /**
     * A 401 clears the session and then sets the error, so the message survives the reset; other
     * failures show their message or a default.
     */
    private fun report(failure: Exception) {
        if (failure is CancellationException) throw failure
        if (failure is ApiException && failure.status == 401) {
            clearSession(); error = "登录已过期，请重新登录"
            return
        }
        error = failure.message ?: "网络连接失败，请检查服务器地址"
    }
}
