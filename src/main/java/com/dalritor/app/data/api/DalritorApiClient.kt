/*
 * Sends one JSON request per call, authenticated by a cookie built from the user id and token, and
 * returns the parsed response body. request turns HTTP 401 and any other code of 400 or above into
 * DalritorApiException, using the server's message field when present. ensureSuccess is a separate
 * check on a returned body for success=false.
 */
package com.dalritor.app.data.api

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * REST/JSON клиент Копейки.
 *
 * Аутентификация — через Cookie: `userid=…; auth_token=…`.
 */
object DalritorApiClient {

    @Throws(DalritorApiException::class, IOException::class, JSONException::class)
    fun request(
        path: String,
        method: String,
        userId: String,
        authToken: String,
        jsonBody: JSONObject? = null,
    ): JSONObject {
        val url = URL("https://api.backend.example/dalritor/v1/$path")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                setRequestProperty("Cookie", "userid=$userId; auth_token=$authToken")
                connectTimeout = 15000
                readTimeout = 15000
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            if (jsonBody != null) {
                // The body is written after all request properties are set, because opening the
                // output stream fixes the headers.
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(jsonBody.toString()) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream may be null; that case and an empty body both give empty text.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // 401 is checked first, so its fixed message wins over any body message.
            if (code == 401) throw DalritorApiException("Не авторизован")
            if (code >= 400) {
                // A 404 with {"message":"x"} throws "x"; a body that is not JSON, or a blank
                // message, falls back to text containing the code.
                val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                    .takeUnless { it.isNullOrBlank() } ?: "Ошибка сервера ($code)"
                throw DalritorApiException(message)
            }
            // An empty success body becomes an empty object; a body that is not a JSON object
            // throws JSONException.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    /** Бросает DalritorApiException, если в ответе success=false. */
    @Throws(DalritorApiException::class)
    fun ensureSuccess(json: JSONObject) {
        // A missing success key counts as success.
        if (!json.optBoolean("success", true)) {
            throw DalritorApiException(json.optString("message", "Ошибка сервера"))
        }
    }
}
