/*
 * Compose sections for a handheld operation screen. Each section reads the view model's current
 * action, its string draft map, its JSON options and its busy flag, and renders only for the
 * actions it handles. User input goes back through vm.edit on named draft keys or through view
 * model calls such as prepareOrder, receiveBarcode, uploadPhoto, recommendLocation and
 * requestPrint. Controls are disabled while busy is true. Structured input such as split children
 * is kept in the draft as JSON text and parsed again on every recomposition.
 */
package com.mellerix.pda

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * Which pickers appear depends on vm.action. Inbound gets a single work zone plus courier, client,
 * member number and cargo type. Every other action gets a source and destination zone pair, and
 * weigh also gets a weighing mode.
 */
@Composable fun OperationOptions(vm: PdaViewModel) {
    // Ids become string keys through optLong, so a zone without an id is keyed "0". The whole zone
    // block is skipped when options holds no zones.
    val zones = records(vm.options.optJSONArray("zones")).map { it.optLong("id").toString() to label(it, "name", label(it, "code")) }
    if (zones.isNotEmpty()) {
        // Inbound stores its zone under zone_id. Other actions use source_zone_id and also get a
        // destination_zone_id picker that offers the same zone list.
        val zoneField = if (vm.action == "inbound") "zone_id" else "source_zone_id"
        OptionPicker(if (vm.action == "inbound") "工作区" else "起点区域", vm.draft[zoneField].orEmpty(), zones, !vm.busy) { vm.edit(zoneField, it) }
        if (vm.action != "inbound") OptionPicker("终点区域", vm.draft[ "destination_zone_id"].orEmpty(), zones, !vm.busy) { vm.edit("destination_zone_id", it) }
    }
    if (vm.action == "inbound") {
        OptionPicker("快递公司", vm.draft["courier_id"].orEmpty(), records(vm.options.optJSONArray("couriers")).map { it.optLong("id").toString() to label(it, "name") }, !vm.busy) { vm.edit("courier_id", it) }
        // Picking a client clears client_member_id, so a member number typed for the previous
        // client is not carried over.
        OptionPicker("归属客户", vm.draft["client_id"].orEmpty(), records(vm.options.optJSONArray("clients")).map { it.optLong("id").toString() to label(it, "name") }, !vm.busy) { vm.edit("client_id", it); vm.edit("client_member_id", "") }
        // Non-digits are dropped on each keystroke, so typing "A12-3" stores "123".
        OutlinedTextField(vm.draft["client_member_id"].orEmpty(), { vm.edit("client_member_id", it.filter(Char::isDigit)) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("会员编号") }, singleLine = true)
        // The cargo name is used as both the stored value and the label, so the draft holds the
        // name rather than an id.
        OptionPicker("货物类型", vm.draft["cargo_type"].orEmpty(), records(vm.options.optJSONArray("cargo_types")).map { label(it, "name") to label(it, "name") }, !vm.busy) { vm.edit("cargo_type", it) }
    }
    if (vm.action == "weigh") {
        // An unset mode shows as "manual", and a blank pick is written back as "manual", so after
        // any pick the draft never holds an empty mode.
        OptionPicker("核重方式", vm.draft["weigh_mode"] ?: "manual", listOf("manual" to "人工录入", "floor_scale" to "地磅称重"), !vm.busy) { vm.edit("weigh_mode", it.ifBlank { "manual" }) }
        Text(
            "请录入设备实际读数。地磅模式需拍摄重量显示及出库编号。",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Shows a parcel checklist for pick, send-pack and pack. A parcel counts as done when its
 * tracking_no is in model.scannedCodes.
 */
@Composable fun OrderVerification(model: PdaViewModel) {
    if (model.action !in listOf("pick", "send-pack", "pack")) return
    // Only scanner uses rememberSaveable, so it survives activity recreation. The manual code and
    // the sort toggle reset.
    var scanner by rememberSaveable { mutableStateOf(false) }
    var manualCode by remember { mutableStateOf("") }
    var sortByLocation by remember { mutableStateOf(false) }
    OutlinedButton({ model.prepareOrder() }, Modifier.fillMaxWidth(), enabled = !model.busy) { Text("准备订单") }
    // A missing order object becomes an empty JSONObject with no parcels. The checklist is then
    // hidden and only the prepare button shows.
    val order = model.orderInfo.optJSONObject("order") ?: JSONObject()
    val parcels = records(order.optJSONArray("parcels"))
    if (parcels.isNotEmpty()) {
        // The header counts scanned codes against parcels; for example, 2 codes and 5 parcels
        // shows 2/5.
        Text(
            "集运单：${label(order, "order_no")} · 已核对 ${model.scannedCodes.size}/${parcels.size}",
            fontWeight = FontWeight.Bold
        )
        if (model.action == "pick") {
            SettingSwitch("按库位顺序拣货", sortByLocation) { sortByLocation = it }
        }
        // The sort key is the location code string. Parcels without a location object get "" and
        // sort first. sortedBy is stable and compares text, so "A10" comes before "A2".
        val displayParcels = if (sortByLocation) {
            parcels.sortedBy { it.optJSONObject("location")?.let { location -> label(location, "code", "") }.orEmpty() }
        } else {
            parcels
        }
        displayParcels.forEach { parcel ->
            val done = model.scannedCodes.contains(parcel.optString("tracking_no"))
            Card { Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text(label(parcel, "tracking_no")); Text(
                    "库位：${parcel.optJSONObject("location")?.let { label(it, "code") } ?: "未上架"}",
                    style = MaterialTheme.typography.bodySmall
                ) }
                Text(
                    if (done) "已扫描" else "待扫描",
                    color = Color(if (done) 0xFF197447 else 0xFFB96F00)
                )
            } }
        }
        OutlinedTextField(manualCode, { manualCode = it }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("手动输入条码") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both the camera path and the manual path select the "verify" scan target before a
            // code arrives.
            Button({ model.selectScanTarget("verify"); scanner = true }, Modifier.weight(1f), enabled = !model.busy) { Text("扫码") }
            // The manual field is cleared after it is submitted, and the confirm button stays
            // disabled while the field is blank.
            OutlinedButton({ model.selectScanTarget("verify"); model.receiveBarcode(manualCode); manualCode = "" }, Modifier.weight(1f), enabled = !model.busy && manualCode.isNotBlank()) { Text("确认") }
        }
        // The switch itself stays enabled, but toggles made while busy are ignored.
        SettingSwitch("全部扫描后自动完成工单", model.autoComplete) { if (!model.busy) model.autoComplete = it }
        // Stored as the string "true" or "false" under fragile.
        if (model.action == "pack") SettingSwitch("易碎品贴纸已贴好", model.draft["fragile"] == "true") { model.edit("fragile", it.toString()) }
    }
    // The scanner's callback closes it by resetting scanner.
    if (scanner) CameraScanner(model) { scanner = false }
}

/**
 * Evidence photos for inbound, exception, weigh and service, up to 8 per operation, shown three to
 * a row.
 */
@Composable fun EvidencePhotos(model: PdaViewModel) {
    if (model.action !in listOf("inbound", "exception", "weigh", "service")) return
    val context = LocalContext.current
    // Holds the file path of the capture in progress. It is saveable so the path survives if the
    // activity is recreated while the camera app is open.
    var currentPath by rememberSaveable { mutableStateOf("") }
    var cameraPermissionDenied by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf("") }
    // A successful capture uploads the file. A cancelled one deletes the file and clears the path.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        if (saved && currentPath.isNotBlank()) model.uploadPhoto(currentPath)
        else if (currentPath.isNotBlank()) { File(currentPath).delete(); currentPath = "" }
    }
    // A grant continues the capture, using the path that the button already set before asking. A
    // denial shows the warning, and a later grant clears it.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPermissionDenied = !granted
        if (granted && currentPath.isNotBlank()) {
            try {
                // The camera app writes to a content URI from FileProvider, not to the raw cache
                // path.
                val uri = FileProvider.getUriForFile(context, "cn.bhzz.wms.pda.files", File(currentPath))
                cameraLauncher.launch(uri)
            } catch (_: ActivityNotFoundException) {
                cameraError = "设备未安装可用的拍照应用，请安装后重试。"
            }
        }
    }
    Text(
        when (model.action) {
            "service" -> "反馈照片"
            "weigh" -> "核重照片"
            else -> "包裹照片"
        },
        fontWeight = FontWeight.Bold
    )
    // chunked(3) turns 7 photos into rows of 3, 3 and 1. The last row gets 2 spacers, so every
    // cell keeps a third of the width.
    model.photos.chunked(3).forEach { rowPhotos ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            rowPhotos.forEach { photo ->
                Column(Modifier.weight(1f)) {
                    val bitmap = remember(photo.path) {
                        // inSampleSize 4 decodes at a quarter of the width and height, which is a
                        // sixteenth of the pixels. The result is remembered per path, and a null
                        // from an unreadable file skips the image.
                        BitmapFactory.decodeFile(photo.path, BitmapFactory.Options().apply { inSampleSize = 4 })
                    }
                    if (bitmap != null) {
                        Image(
                            bitmap.asImageBitmap(),
                            "已上传的作业凭证",
                            Modifier.fillMaxWidth().height(90.dp)
                        )
                    }
                    TextButton({ model.removePhoto(photo.id) }, enabled = !model.busy) { Text("删除") }
                }
            }
            repeat(3 - rowPhotos.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    if (cameraPermissionDenied) {
        Text("请在系统应用权限中允许四海云仓使用相机。", color = MaterialTheme.colorScheme.error)
    }
    if (cameraError.isNotBlank()) Text(cameraError, color = MaterialTheme.colorScheme.error)
    // Each tap names a new random jpg under cacheDir/evidence and sets currentPath before checking
    // the permission. Without the permission, the launch happens later in the permission callback.
    // The button is disabled once 8 photos exist.
    OutlinedButton({
        val dir = File(context.cacheDir, "evidence").apply { mkdirs() }
        val file = File(dir, "${UUID.randomUUID()}.jpg")
        currentPath = file.absolutePath
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                val uri = FileProvider.getUriForFile(context, "cn.bhzz.wms.pda.files", file)
                cameraLauncher.launch(uri)
            } catch (_: ActivityNotFoundException) {
                cameraError = "设备未安装可用的拍照应用，请安装后重试。"
            }
        } else permissionLauncher.launch(Manifest.permission.CAMERA)
    }, Modifier.fillMaxWidth(), enabled = !model.busy && model.photos.size < 8) { PdaIcon("camera"); Spacer(Modifier.width(8.dp)); Text("拍摄照片（${model.photos.size}/8）") }
    // Offers an upload retry for a captured file that exists but is not yet among model.photos.
    if (!model.busy && currentPath.isNotBlank() && File(currentPath).exists() && model.photos.none { it.path == currentPath }) TextButton({ model.uploadPhoto(currentPath) }) { Text("上传") }
}

/**
 * Which fields appear depends on substrings of the uppercased service code and of the service name
 * in simplified or traditional characters. The checks are independent, so several field groups can
 * show together.
 */
@Composable fun ServiceFeedback(model: PdaViewModel) {
    if (model.action != "service") return
    // Nothing renders until a service item is selected.
    val item = model.selectedService ?: return
    val service = item.optJSONObject("service_type") ?: JSONObject()
    val serviceName = label(service, "name", "附加服务")
    val serviceCode = service.optString("code").uppercase()
    Text(serviceName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    // The requirement comes from order_remark. As the third argument, label gets the service
    // order's remark, or the fixed placeholder when service_order is absent.
    Text("服务需求：${label(item, "order_remark", item.optJSONObject("service_order")?.let { label(it, "remark", "无额外备注") } ?: "无额外备注")}")
    // params is shown as the raw text of whatever JSON value it holds.
    if (item.has("params")) Text("要求：${item.opt("params")}", style = MaterialTheme.typography.bodySmall)
    // Result fields share the "result." key prefix and store booleans as "true" or "false"
    // strings.
    SettingSwitch("已按要求完成服务", model.draft["result.confirmed"] == "true") { model.edit("result.confirmed", it.toString()) }

    // Matching is case-insensitive on the code because of uppercase(); for example, "item_count"
    // matches COUNT. The name is matched on the word for quantity in either script.
    val countService = "COUNT" in serviceCode || "QUANTITY" in serviceCode || "数量" in serviceName || "數量" in serviceName
    if (countService) {
        OutlinedTextField(model.draft["result.actual_quantity"].orEmpty(), { model.edit("result.actual_quantity", it.filter(Char::isDigit)) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("实际数量") })
        OptionPicker("数量是否符合", model.draft["result.quantity_matches"].orEmpty(), listOf("true" to "是", "false" to "否"), !model.busy) { model.edit("result.quantity_matches", it) }
    }

    if ("MODEL" in serviceCode || "型号" in serviceName || "型號" in serviceName) {
        OutlinedTextField(model.draft["result.actual_model"].orEmpty(), { model.edit("result.actual_model", it) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("实际型号") })
        OptionPicker("型号是否符合", model.draft["result.model_matches"].orEmpty(), listOf("true" to "是", "false" to "否"), !model.busy) { model.edit("result.model_matches", it) }
    }

    if ("开箱" in serviceName || "開箱" in serviceName) {
        OptionPicker("包裹是否破损", model.draft["result.damaged"].orEmpty(), listOf("true" to "是", "false" to "否"), !model.busy) { model.edit("result.damaged", it) }
    }

    if ("气" in serviceName || "氣" in serviceName || "泡" in serviceName) {
        OutlinedTextField(model.draft["result.packaging_position"].orEmpty(), { model.edit("result.packaging_position", it) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("包装位置") })
    }

    if ("SPLIT" in serviceCode || "拆分" in serviceName) {
        SplitEditor(model)
    }

    OutlinedTextField(model.draft["feedback_text"].orEmpty(), { model.edit("feedback_text", it) }, Modifier.fillMaxWidth(), enabled = !model.busy, label = { Text("反馈说明") }, minLines = 2)
}

@Composable fun SplitEditor(vm: PdaViewModel) {
    // A blank or malformed split_children value yields an empty list instead of throwing.
    val children = runCatching { records(JSONArray(vm.draft["split_children"].orEmpty().ifBlank { "[]" })) }.getOrDefault(emptyList())
    Text("拆分后每个子件都需要重新入库上架，数量和重量之和必须与原件一致。", color = MaterialTheme.colorScheme.error)
    OutlinedTextField(vm.draft["result.parcel_id"].orEmpty(), { vm.edit("result.parcel_id", it.filter(Char::isDigit)) }, Modifier.fillMaxWidth(), enabled = !vm.busy, label = { Text("原包裹 ID") })
    children.forEachIndexed { index, child ->
        Card {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("子包裹 ${index + 1}", fontWeight = FontWeight.Bold)
                // Each child shows six fields. Edits copy every child through a toString round
                // trip, set the field only on the edited index, and write the whole array back as
                // text.
                listOf("tracking_no" to "新包裹编号", "quantity" to "数量", "actual_weight" to "实重 kg", "length_cm" to "长 cm", "width_cm" to "宽 cm", "height_cm" to "高 cm").forEach { (field, title) ->
                    OutlinedTextField(
                        child.optString(field).takeIf { it != "null" }.orEmpty(),
                        { value ->
                            val next = children.mapIndexed { itemIndex, item ->
                                JSONObject(item.toString()).also { if (itemIndex == index) it.put(field, value) }
                            }
                            vm.edit("split_children", JSONArray(next).toString())
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !vm.busy,
                        label = { Text(title) }
                    )
                }
                TextButton({
                    // Deleting by index shifts later children up, so child 3 becomes child 2.
                    val remaining = children.filterIndexed { itemIndex, _ -> itemIndex != index }
                    vm.edit("split_children", JSONArray(remaining).toString())
                }, enabled = !vm.busy) { Text("删除") }
            }
        }
    }
    // Adds an empty object, up to 20 children.
    OutlinedButton({ vm.edit("split_children", JSONArray(children + JSONObject()).toString()) }, enabled = !vm.busy && children.size < 20) { Text("增加子包裹") }
}

/**
 * Inbound adds a location code field with suggestions. Print buttons then depend on the action.
 */
@Composable fun OperationPrints(vm: PdaViewModel) {
    if (vm.action == "inbound") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(vm.draft["location_code"].orEmpty(), { vm.edit("location_code", it) }, Modifier.weight(1f), enabled = !vm.busy, label = { Text("库位编码") })
            OutlinedButton({ vm.recommendLocation() }, enabled = !vm.busy) { Text("推荐库位") }
        }
        val recommendations = records(vm.options.optJSONArray("recommended_locations"))
        if (recommendations.isNotEmpty()) {
            // Picking a suggestion overwrites whatever code was typed.
            OptionPicker("可用库位建议", vm.draft["location_code"].orEmpty(), recommendations.map { label(it, "code") to label(it, "code") }, !vm.busy) { vm.edit("location_code", it) }
            Text(
                "建议不会预占库位，提交时会再次检查容量。",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Only inbound, load, pack and shelve get print buttons.
    val prints = when (vm.action) {
        "inbound" -> listOf("parcel" to "打印包裹编号")
        "load", "pack" -> listOf("order" to "打印出库单", "customs" to "打印清关单", "carrier" to "打印派送单")
        "shelve" -> listOf("parcel" to "打印包裹编号")
        else -> emptyList()
    }
    prints.forEach { (type, title) ->
        val applicableType = when (type) { "parcel" -> "包裹"; "order" -> "集运订单"; "customs" -> "清关公司"; else -> "承运商" }
        val templates = records(vm.options.optJSONArray("print_templates")).filter { label(it, "applicable_type") == applicableType }
        // The chosen template is remembered per print type, not stored in the draft. An empty
        // choice becomes null through toLongOrNull.
        val templateId = remember(type) { mutableStateOf("") }
        if (templates.isNotEmpty()) OptionPicker("$applicableType 打印模板", templateId.value, templates.map { it.optLong("id").toString() to label(it, "name") }, !vm.busy) { templateId.value = it }
        OutlinedButton({
            // Parcel prints target tracking_no and all others target order_no. A blank target is
            // still sent.
            val target = when (type) {
                "parcel" -> vm.draft["tracking_no"].orEmpty()
                else -> vm.draft["order_no"].orEmpty()
            }
            // The button's enabled state calls vm.canUse with "inbound" for parcel prints and
            // "pack" for all others, whatever the current action is.
            vm.requestPrint(type, target, templateId.value.toLongOrNull())
        }, Modifier.fillMaxWidth(), enabled = !vm.busy && vm.canUse(if (type == "parcel") "inbound" else "pack")) { PdaIcon("print"); Spacer(Modifier.width(8.dp)); Text(title) }
    }
}
