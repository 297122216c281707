package app.net.request

import android.util.Base64
import app.config.ApiUrls
import java.net.HttpURLConnection
import java.net.URL

/**
 * One backend request. send() runs it on its own thread and hands the ApiResponse to callback on
 * that thread; the callback classes move their work to the main scope.
 * params is a query string ("&a=1&b=2"); with isEncrypt it travels Base64-encoded as "data".
 */
class RequestInfo(
    private val url: String,
    private val params: String,
    private val body: String = "",
    private val method: String = "get",
    private val isEncrypt: Boolean = false,
    private val callback: ((ApiResponse) -> Unit)? = null,
) {

    fun send() {
        Thread {
            val response = try {
                request()
            } catch (e: Exception) {
                ApiResponse(0, "")
            }
            callback?.invoke(response)
        }.start()
    }

    private fun request(): ApiResponse {
        val query = when {
            params.isEmpty() -> ""
            isEncrypt -> "?data=" + Base64.encodeToString(
                params.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )
            else -> "?" + params.trimStart('&')
        }
        val connection = URL(ApiUrls.Endpoints.resolve(url) + query).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = method.uppercase()
            if (method.equals("post", ignoreCase = true)) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val stream = if (code < 400) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return ApiResponse(code, text)
        } finally {
            connection.disconnect()
        }
    }
}
