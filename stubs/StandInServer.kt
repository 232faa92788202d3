/*
 * Stand-in for the warehouse server's /api/pda-native/ API, which can't be had here: a small
 * working replacement that the tests and the start run in-process. JDK HttpsServer on a loopback
 * port (0 = any free one) with a self-signed certificate for localhost (stubs/localhost.p12),
 * in-memory state seeded from stubs/seed.json. Every answer is computed from that state and the
 * request; errors come as {"message"} or {"errors": {field: [...]}} with a non-2xx status, and a
 * request without a live token gets 401.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0, seedFile: File = File("stubs/seed.json")) : AutoCloseable {
    private class Failure(val status: Int, val body: JSONObject) : Exception(body.toString())

    private val seed = JSONObject(seedFile.readText())
    private fun list(key: String, from: JSONObject = seed) = from.getJSONArray(key).let { a -> MutableList(a.length()) { a.getJSONObject(it) } }

    val warehouse: JSONObject = seed.getJSONObject("warehouse")
    val users = list("users")
    val parcels = list("parcels")
    val orders = list("orders")
    val workOrders = list("work_orders")
    val serviceOrders = list("service_orders")
    val history = list("history")
    val notifications = list("notifications")
    val locations = list("locations")
    val media = mutableMapOf<Long, ByteArray>()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val answered = mutableMapOf<String, JSONObject>()
    private var nextId = 1000L

    private val server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    val address: String get() = "https://localhost:${server.address.port}"

    init {
        val keyStore = KeyStore.getInstance("PKCS12").apply { File("stubs/localhost.p12").inputStream().use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/api/pda-native/", ::handle)
        server.executor = Executors.newFixedThreadPool(4)
        server.start()
    }

    override fun close() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    fun parcel(no: String?): JSONObject = parcels.firstOrNull { it.optString("tracking_no") == no } ?: fail(404, "未找到包裹：$no")
    fun order(no: String?): JSONObject = orders.firstOrNull { it.optString("order_no") == no } ?: fail(404, "未找到订单：$no")
    fun workOrder(id: Long): JSONObject = workOrders.firstOrNull { it.optLong("id") == id } ?: fail(404, "工单不存在：$id")
    fun serviceItem(id: Long): JSONObject = serviceOrders.flatMap { list("items", it) }.firstOrNull { it.optLong("id") == id } ?: fail(404, "服务项不存在：$id")

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val uri = exchange.requestURI
            // requestPrint asks for the HTML twin of a lodop print by appending /web, after the query if there is one.
            val web = (uri.rawQuery ?: uri.rawPath).endsWith("/web")
            val path = uri.rawPath.removePrefix("/api/pda-native/").removeSuffix("/web")
            val query = uri.rawQuery.orEmpty().removeSuffix("/web").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val input = if (exchange.requestMethod == "POST") JSONObject(text.ifBlank { "{}" }) else JSONObject()
            val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            synchronized(this) { 200 to route(path, query, input, auth, web) }
        } catch (failure: Failure) {
            failure.status to failure.body
        } catch (error: Exception) {
            500 to JSONObject().put("message", "服务器错误：${error.message}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, q: Map<String, String>, body: JSONObject, token: String, web: Boolean): JSONObject {
        if (path == "login") return login(body)
        val user = tokens[token] ?: fail(401, "登录已过期")
        val parts = path.split('/')
        return when {
            path == "logout" -> { tokens.remove(token); JSONObject().put("message", "已退出") }
            path == "heartbeat" -> { user.put("last_page", body.optString("page")); JSONObject().put("ok", true) }
            path == "password" -> changePassword(user, body)
            path == "dashboard" -> JSONObject().put("user", userView(user)).put("warehouse", warehouse)
                .put("mine", JSONArray(workOrders.filter { it.optLong("user_id") == user.getLong("id") && it.optString("status") !in CLOSED }))
            path == "options" -> JSONObject().put("permissions", user.getJSONObject("permissions")).apply {
                listOf("zones", "couriers", "clients", "cargo_types", "print_templates", "lodop_templates").forEach { put(it, seed.getJSONArray(it)) }
            }
            path == "profile" -> profile(user)
            path == "duty" -> { user.put("on_duty", body.getBoolean("on_duty")); profile(user) }
            path == "work-orders/pool" -> page(workOrders.filter { it.optString("status") == "pending" && (q["type"].isNullOrBlank() || it.optString("type") == q["type"]) }, q)
            parts[0] == "work-orders" && parts.size == 2 -> workDetail(workOrder(parts[1].toLong()))
            parts[0] == "work-orders" && parts.getOrNull(2) == "claim" -> claim(user, workOrder(parts[1].toLong()))
            path == "services" -> page(serviceOrders.filter { q["service_no"].isNullOrBlank() || it.optString("service_no") == q["service_no"] }
                .flatMap { so -> list("items", so).map { JSONObject(it.toString()).put("service_order", JSONObject(so.toString()).apply { remove("items") }) } }, q)
            parts[0] == "operations" && parts.size == 2 -> operation(user, parts[1], body)
            path == "media" -> upload(body)
            path == "parcels/lookup" -> JSONObject().put("parcel", parcelView(parcel(q["tracking_no"])))
            path == "parcels/update" -> updateParcel(body)
            path == "parcels/move" -> JSONObject().put("parcel", parcelView(parcel(body.optString("tracking_no")).put("location", location(body.optString("location_code")))))
            path == "locations/recommend" -> {
                parcel(q["tracking_no"])
                JSONObject().put("locations", JSONArray(locations.filter { loc -> parcels.none { it.optString("location") == loc.getString("code") } }))
            }
            path == "orders/lookup" -> orderLookup(q["code"].orEmpty(), q["action"].orEmpty())
            path == "history" -> page(history.filter { row ->
                val day = row.optString("created_at").take(10)
                row.optLong("user_id") == user.getLong("id") && listOf("type", "status", "biz_no").all { q[it].isNullOrBlank() || row.optString(it) == q[it] } &&
                    (q["date_from"].isNullOrBlank() || day >= q["date_from"]!!) && (q["date_to"].isNullOrBlank() || day <= q["date_to"]!!)
            }.sortedByDescending { it.optLong("id") }, q)
            path == "notifications" -> page(notifications.sortedByDescending { it.optLong("id") }, q)
            else -> print(parts, q, body, web)
        }
    }

    private fun login(body: JSONObject): JSONObject {
        val user = users.firstOrNull { it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password") }
            ?: invalid("password", "用户名或密码错误")
        if (body.optString("warehouse_id").isNotBlank() && body.optString("warehouse_id") != warehouse.getLong("id").toString()) invalid("warehouse_id", "仓库不存在")
        if (body.optString("device_id").isBlank()) invalid("device_id", "缺少设备编号")
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return JSONObject().put("token", token)
    }

    private fun changePassword(user: JSONObject, body: JSONObject): JSONObject {
        if (body.optString("current_password") != user.getString("password")) invalid("current_password", "当前密码不正确")
        if (body.optString("password").length < 6) invalid("password", "新密码至少 6 位")
        if (body.optString("password") != body.optString("password_confirmation")) invalid("password_confirmation", "两次输入的新密码不一致")
        user.put("password", body.getString("password"))
        return JSONObject().put("message", "密码已修改")
    }

    private fun userView(user: JSONObject) = JSONObject().put("id", user.getLong("id")).put("name", user.getString("name")).put("username", user.getString("username"))

    private fun profile(user: JSONObject): JSONObject {
        val days = history.filter { it.optLong("user_id") == user.getLong("id") }.map { LocalDate.parse(it.getString("created_at").take(10)) }
        val today = LocalDate.now()
        val stats = JSONObject().put("today", days.count { it == today }).put("week", days.count { !it.isBefore(today.minusDays(6)) }).put("total", days.size)
        return JSONObject().put("user", userView(user)).put("warehouse", warehouse).put("on_duty", user.optBoolean("on_duty")).put("stats", stats)
    }

    private fun page(items: List<JSONObject>, q: Map<String, String>): JSONObject {
        val last = ((items.size + PER_PAGE - 1) / PER_PAGE).coerceAtLeast(1)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("data", JSONArray(items.drop((page - 1) * PER_PAGE).take(PER_PAGE)))
            .put("current_page", page).put("last_page", last).put("total", items.size)
    }

    private fun parcelView(parcel: JSONObject) = JSONObject(parcel.toString())
        .put("location", parcel.optString("location").takeIf(String::isNotBlank)?.let { JSONObject().put("code", it) } ?: JSONObject.NULL)

    private fun strings(array: JSONArray?) = if (array == null) emptyList() else List(array.length()) { array.getString(it) }

    private fun orderView(order: JSONObject) = JSONObject(order.toString()).put("parcels", JSONArray(strings(order.getJSONArray("parcels")).map { parcelView(parcel(it)) }))

    private fun workDetail(work: JSONObject) = JSONObject().put("work_order", work).apply {
        parcels.firstOrNull { it.optString("tracking_no") == work.optString("biz_no") }?.let { put("parcel", parcelView(it)) }
        orders.firstOrNull { it.optString("order_no") == work.optString("biz_no") }?.let { put("order", orderView(it)) }
    }

    private fun claim(user: JSONObject, work: JSONObject): JSONObject {
        if (work.optString("status") != "pending" || work.has("user_id")) fail(422, "工单已被领取或已关闭")
        work.put("user_id", user.getLong("id")).put("status", "in_progress")
        return JSONObject().put("work_order", work)
    }

    private fun location(code: String): String =
        code.takeIf { c -> locations.any { it.getString("code") == c } } ?: invalid("location_code", "库位不存在：$code")

    private fun upload(body: JSONObject): JSONObject {
        val bytes = try { Base64.getDecoder().decode(body.optString("image_base64")) } catch (_: IllegalArgumentException) { null }
        if (bytes == null || bytes.isEmpty()) invalid("image_base64", "图片内容无效")
        val id = ++nextId
        media[id] = bytes
        return JSONObject().put("id", id)
    }

    private fun updateParcel(body: JSONObject): JSONObject {
        val parcel = parcel(body.optString("tracking_no"))
        if (body.has("quantity") && body.optString("quantity").toIntOrNull()?.takeIf { it in 1..100_000 } == null) invalid("quantity", "数量必须为 1 到 100000 的整数")
        listOf("product_name", "parcel_name", "quantity", "remark", "courier_id", "client_id", "client_member_id").filter(body::has).forEach { parcel.put(it, body.get(it)) }
        return JSONObject().put("parcel", parcelView(parcel))
    }

    private fun orderLookup(code: String, action: String): JSONObject {
        val order = orders.firstOrNull { it.optString("order_no") == code || code in strings(it.getJSONArray("parcels")) }
            ?: fail(404, "未找到订单：$code")
        return JSONObject().put("order", orderView(order)).apply {
            workOrders.firstOrNull { it.optString("biz_no") == order.getString("order_no") && it.optString("type") == TYPES[action] && it.optString("status") !in CLOSED }
                ?.let { put("work_order", it) }
        }
    }

    private fun operation(user: JSONObject, action: String, body: JSONObject): JSONObject {
        val type = TYPES[action] ?: fail(404, "不支持的作业类型：$action")
        val requestId = body.optString("request_id")
        answered[requestId]?.let { return it }
        fun need(field: String, label: String) = body.optString(field).trim().ifBlank { invalid(field, "请填写$label") }
        val photos = body.optJSONArray("photo_ids")?.let { a -> List(a.length()) { a.getLong(it) } }.orEmpty()
        if (photos.any { it !in media }) invalid("photo_ids", "照片不存在，请重新上传")
        if (body.optBoolean("evidence_required") && photos.isEmpty()) invalid("photo_ids", "请拍照上传作业凭证")
        val bizNo = when (action) {
            "inbound" -> {
                val no = need("tracking_no", "快递单号")
                val location = body.optString("location_code").trim().takeIf(String::isNotBlank)?.let(::location)
                // An unknown tracking no becomes an unclaimed parcel.
                val parcel = parcels.firstOrNull { it.optString("tracking_no") == no }?.put("status", "inbound")
                    ?: JSONObject().put("id", ++nextId).put("tracking_no", no).put("status", "unclaimed").also(parcels::add)
                INBOUND_FIELDS.filter(body::has).forEach { parcel.put(it, body.get(it)) }
                location?.let { parcel.put("location", it) }
                workOrders += JSONObject().put("id", ++nextId).put("type", TYPES["shelve"]).put("biz_no", no).put("status", "pending")
                    .put("priority", 1).put("opened_at", LocalDateTime.now().withNano(0).toString())
                no
            }
            "shelve" -> parcel(need("tracking_no", "快递单号")).put("location", location(need("location_code", "库位码"))).put("status", "shelved").getString("tracking_no")
            "exception" -> parcel(need("tracking_no", "快递单号")).put("status", "exception")
                .put("exception", JSONObject().put("type", body.optString("type")).put("description", body.optString("description"))).getString("tracking_no")
            "service" -> {
                val item = serviceItem(body.optLong("item_id"))
                item.put("status", "completed").put("result", (body.optJSONObject("result") ?: JSONObject()).put("feedback_text", need("feedback_text", "处理反馈")))
                serviceOrders.first { so -> list("items", so).any { it === item } }.getString("service_no")
            }
            else -> {
                val order = order(need("order_no", "订单号"))
                if (body.optBoolean("verify_scans")) {
                    if (strings(body.optJSONArray("scanned_tracking_nos")).toSet() != strings(order.getJSONArray("parcels")).toSet()) invalid("scanned_tracking_nos", "请扫描核对订单的全部包裹")
                }
                if (action == "weigh") order.put("actual_weight", need("actual_weight", "实重")).put("weigh_mode", body.optString("weigh_mode"))
                if (action == "load") order.put("container_no", need("container_no", "柜号"))
                order.put("status", ORDER_STATUS[action]).getString("order_no")
            }
        }
        body.optLong("work_order_id").takeIf { it > 0 }?.let(::workOrder)?.let { work ->
            // A service work order closes with the last of its items.
            val open = serviceOrders.filter { it.optString("service_no") == work.optString("biz_no") }.flatMap { list("items", it) }.any { it.optString("status") != "completed" }
            if (action != "service" || !open) work.put("status", "completed")
        }
        history += JSONObject().put("id", ++nextId).put("user_id", user.getLong("id")).put("type", type).put("biz_no", bizNo)
            .put("status", "completed").put("created_at", LocalDateTime.now().withNano(0).toString()).put("photo_ids", JSONArray(photos))
        val answer = JSONObject().put("message", "作业已完成").put("biz_no", bizNo)
        if (requestId.isNotBlank()) answered[requestId] = answer
        return answer
    }

    /** Print documents: lodop kinds need a lodop template for that kind; their /web twin and the rest answer HTML. */
    private fun print(parts: List<String>, q: Map<String, String>, body: JSONObject, web: Boolean): JSONObject {
        val no = parts.getOrNull(if (parts.firstOrNull() == "terminate") 2 else 1).orEmpty()
        val (kind, record) = when {
            parts == listOf("parcel-print", "lodop") -> "parcel" to parcelView(parcel(q["tracking_no"]))
            parts == listOf("order-print", "lodop") -> "order" to orderView(orders.firstOrNull { q["tracking_no"] in strings(it.getJSONArray("parcels")) } ?: fail(404, "未找到订单：${q["tracking_no"]}"))
            parts.size == 3 && parts[0] == "order-print" && parts[2] == "lodop" -> "order" to orderView(order(no))
            parts.size == 3 && parts[0] == "tracking-print" && parts[2] == "lodop" -> "tracking" to parcelView(parcel(no))
            parts.size == 3 && parts[0] == "work-orders" && parts[2] == "print" -> "work-order" to (orders.firstOrNull { it.optString("order_no") == no }?.let(::orderView)
                ?: parcels.firstOrNull { it.optString("tracking_no") == no }?.let(::parcelView) ?: workOrders.firstOrNull { it.optString("biz_no") == no } ?: fail(404, "未找到单据：$no"))
            parts.size == 3 && parts[0] == "services" && parts[2] == "print" -> "service" to JSONObject(serviceOrders.firstOrNull { it.optString("service_no") == no }?.toString() ?: fail(404, "未找到服务单：$no"))
            parts.size == 4 && parts[0] == "terminate" && parts[1] == "tasks" && parts[3] == "print" -> "terminate" to document("terminate", no)
            parts.size == 3 && parts[0] == "stock-prints" && parts[2] == "print" -> "stock-print" to document("stock-print", no)
            parts.size == 3 && parts[0] == "recharges" && parts[2] == "print" -> "recharge" to document("recharge", no)
            else -> fail(404, "接口不存在：${parts.joinToString("/")}")
        }
        val templateId = body.optLong("template_id")
        val template = if ("lodop" in parts && !web) {
            list("lodop_templates").firstOrNull { it.getLong("id") == templateId && it.optString("kind") == kind } ?: fail(422, "没有适用的 LODOP 打印模板")
        } else if (templateId > 0 && "lodop" !in parts) {
            list("print_templates").firstOrNull { it.getLong("id") == templateId } ?: fail(422, "打印模板不存在：$templateId")
        } else null
        val title = "${template?.getString("name") ?: "打印单据"} ${q["tracking_no"] ?: no}"
        val rows = record.keys().asSequence().joinToString("") { "<tr><th>${escape(it)}</th><td>${escape(record.get(it).toString())}</td></tr>" }
        return JSONObject().put("title", title).put("html", "<html><head><meta charset=\"utf-8\"></head><body><h2>${escape(title)}</h2><table>$rows</table></body></html>")
    }

    private fun document(kind: String, no: String): JSONObject =
        list(kind, seed.getJSONObject("documents")).firstOrNull { it.optString("no") == no } ?: fail(404, "未找到单据：$no")

    private fun escape(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        const val PER_PAGE = 5
        private val CLOSED = setOf("completed", "cancelled")
        /** Work order and history types: the traditional labels the app keys Operations.types on. */
        val TYPES = mapOf(
            "inbound" to "入倉", "shelve" to "上架", "pick" to "揀貨", "send-pack" to "送打包", "pack" to "打包", "weigh" to "核重",
            "send-out" to "送出倉", "send-load" to "送裝櫃", "load" to "裝櫃", "shipped" to "出運", "exception" to "異常", "service" to "附加服務",
        )
        private val ORDER_STATUS = mapOf(
            "pick" to "picked", "send-pack" to "sent_to_pack", "pack" to "packed", "weigh" to "weighed", "send-out" to "sent_out",
            "send-load" to "sent_to_load", "load" to "loaded", "shipped" to "shipped",
        )
        private val INBOUND_FIELDS = listOf(
            "actual_weight", "parcel_name", "product_name", "quantity", "length_cm", "width_cm", "height_cm", "remark",
            "courier_id", "client_id", "client_member_id", "cargo_type", "zone_id",
        )

        private fun fail(status: Int, message: String): Nothing = throw Failure(status, JSONObject().put("message", message))

        private fun invalid(field: String, message: String): Nothing =
            throw Failure(422, JSONObject().put("message", "提交的数据有误").put("errors", JSONObject().put(field, JSONArray().put(message))))
    }
}
