/*
 * Sends requests to a server's /api/pda-native/ endpoints and returns the parsed JSON reply.
 * request checks the address through normalize first, so a bad or non-HTTPS address throws
 * IllegalArgumentException before any connection opens. An error or unparsable reply becomes
 * ApiException with the HTTP status.
 */
package com.mellerix.pda

import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class PdaApi {
    companion object {
        const val REQUEST_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 20_000
    }
    /**
     * Trims and parses the address, then strips every trailing slash so the appended "/api/..."
     * path joins with a single slash. An address without a scheme has a null scheme and is
     * rejected like HTTP.
     */
    fun normalize(raw: String): String {
        val uri = runCatching { URI(raw.trim()) }.getOrElse { throw IllegalArgumentException("服务器地址格式不正确") }
        if (uri.scheme != "https") throw IllegalArgumentException("请输入 HTTPS 地址（调试版支持 HTTP）")
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null) throw IllegalArgumentException("请输入服务器根地址，不要包含账号或查询参数")
        return uri.toString().trimEnd('/')
    }
    suspend fun request(server:String, token:String, path:String, body:JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val url = URI(normalize(server) + "/api/pda-native/" + path).toURL()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                connectTimeout = REQUEST_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx status falls into the error branch below.
                instanceFollowRedirects = false
                requestMethod = if (body == null) "GET" else "POST"
                setRequestProperty("Accept", "application/json")
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // toByteArray defaults to UTF-8, which matches the declared charset.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val code = connection.responseCode
            // errorStream can be null, which makes rawText null. The resulting empty string fails
            // JSON parsing and surfaces as ApiException.
            val rawText = (if (code in 200..299) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            val json = try { JSONObject(rawText ?: "") } catch (_: Throwable) { throw ApiException(code, "服务器响应异常，请检查地址和后台服务") }
            if (code !in 200..299) {
                // First message of each field in the "errors" object, one per line
                val errors = json.optJSONObject("errors")?.let { obj -> obj.keys().asSequence().map { obj.optJSONArray(it)?.optString(0) ?: "" }.joinToString("\n") }
                // The joined field errors come first, then the server's message, then a generic
                // text with the status. An errors entry with an empty array adds an empty line.
                throw ApiException(code, if (!errors.isNullOrBlank()) errors else json.optString("message", "请求失败（$code）"))
            }
            json
        } finally { connection.disconnect() }
    }
}
