/*
 * Holds the PDA actions: each action key's display title, a lookup from traditional-Chinese labels
 * to those keys, and the inputs that each action's form shows. A caller gets an action key,
 * possibly through types, and passes it to fields to build the form.
 */
package com.mellerix.pda

object Operations {
    /**
     * linkedMapOf keeps insertion order, so iterating titles lists the actions in the order
     * written here.
     */
    val titles = linkedMapOf(
        "inbound" to "入库收货",
        "shelve" to "上架",
        "pick" to "拣货",
        "send-pack" to "送打包",
        "pack" to "打包",
        "weigh" to "核重",
        "send-out" to "送出仓",
        "send-load" to "送装柜",
        "load" to "装柜",
        "shipped" to "出运",
        "exception" to "标异常",
        "service" to "附加服务",
    )
    /**
     * Labels map to the same keys that titles and fields use. exception has no label here, and an
     * unknown label gives null.
     */
    val types = mapOf("入倉" to "inbound", "上架" to "shelve", "揀貨" to "pick", "送打包" to "send-pack", "打包" to "pack", "核重" to "weigh", "送出倉" to "send-out", "送裝櫃" to "send-load", "裝櫃" to "load", "出運" to "shipped", "附加服務" to "service")
    /**
     * The form is the action's main inputs followed by its extra inputs. For example, send-load
     * has no main case, so it gets order_no, then loading_info, source_zone_id and
     * destination_zone_id. An unknown action gets only order_no.
     */
    fun fields(action: String): List<FormField> {
        val tracking = FormField("tracking_no", "快递单号（支持扫码）")
        val order = FormField("order_no", "订单号（支持扫码）")
        return when(action){"shelve" -> listOf(tracking,FormField("location_code","库位码（支持扫码）")); "load" -> listOf(order,FormField("container_no","柜号（支持扫码）")); "weigh" -> listOf(order,FormField("actual_weight","实重 kg",true,true)); "exception" -> listOf(tracking,FormField("description","异常说明",false)); "inbound" -> listOf(tracking,FormField("actual_weight","实重 kg",false,true),FormField("parcel_name","包裹名称",false),FormField("product_name","品名",false),FormField("quantity","数量",false,true),FormField("length_cm","长 cm",false,true),FormField("width_cm","宽 cm",false,true),FormField("height_cm","高 cm",false,true),FormField("remark","备注",false)); "service" -> listOf(FormField("note","完成备注",false)); else -> listOf(order) } + when(action){"send-load","load" -> listOf(FormField("loading_info","装柜信息",false),FormField("source_zone_id","来源区域",false,true),FormField("destination_zone_id","目标区域",false,true)); "inbound" -> listOf(FormField("courier_id","快递公司",false,true),FormField("client_id","客户",false,true),FormField("client_member_id","客户会员号",false),FormField("cargo_type","货物类型",false),FormField("location_code","建议库位",false),FormField("zone_id","作业区域",false,true)); "service" -> listOf(FormField("feedback_text","处理反馈"),FormField("result.actual_quantity","实际数量",false,true),FormField("result.actual_model","实际型号",false),FormField("result.packaging_position","包装位置",false)); else -> emptyList() }
    }
}
