// Stand-in for the servers the app calls, which can't be had here (see README, "Stand-ins (stubs/)"):
// one HTTPS server on 127.0.0.1:443 that answers for the accounts API (AccountsStub), the household
// API (HouseholdStub) and the sync API (SyncStub), chosen by the Host header. The JVM that runs the
// app maps the app's host names to 127.0.0.1 and trusts the stub key (both set up by the build).
package com.dalritor.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

object StubServers {
    // Robolectric loads a copy of this object per sandbox, so the server itself is kept where all
    // copies see it, and the copy that started last takes the requests.
    private const val SERVER_KEY = "com.dalritor.stubs.server"
    private const val HANDLER_KEY = "com.dalritor.stubs.handler"
    internal val lock = Any()
    private val log = mutableListOf<String>()

    /** Every request seen since the last reset, as "METHOD https://host/path". */
    val requests: List<String> get() = synchronized(lock) { log.toList() }

    fun start(): Unit = synchronized(lock) {
        val properties = System.getProperties()
        if (properties[HANDLER_KEY] === this) return
        allowPatch()
        val server = properties[SERVER_KEY] as? HttpsServer ?: createServer().also { properties[SERVER_KEY] = it }
        runCatching { server.removeContext("/") }
        server.createContext("/") { handle(it) }
        properties[HANDLER_KEY] = this
    }

    /** Forgets all users, sessions, households, snapshots and the request log. */
    fun reset(): Unit = synchronized(lock) {
        log.clear()
        AccountsStub.reset()
        HouseholdStub.reset()
        SyncStub.reset()
    }

    /** The sync version stored for the household of this user (0 when nothing is stored). */
    fun syncVersion(userId: String): Int = synchronized(lock) { SyncStub.stored(userId)?.version ?: 0 }

    /** The snapshot stored for the household of this user, as the app sent it. */
    fun syncSnapshot(userId: String): JsonElement? = synchronized(lock) { SyncStub.stored(userId)?.snapshot }

    private fun createServer(): HttpsServer {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stubs.keystore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            start()
        }
    }

    // The JVM's HttpURLConnection refuses PATCH, Android's sends it; the app never uses TRACE.
    private fun allowPatch() {
        val field = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val methods = field.get(null) as Array<String>
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val cookies = exchange.requestHeaders["Cookie"].orEmpty()
                .flatMap { it.split(";") }
                .map { it.trim() }
                .filter { "=" in it }
                .associate { it.substringBefore("=") to it.substringAfter("=") }
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = StubCall(exchange.requestMethod, exchange.requestURI.path, cookies, body)
            val reply = synchronized(lock) {
                log += "${call.method} https://$host${call.path}"
                when (host) {
                    "api.accounts.example" -> AccountsStub.handle(call)
                    "accounts.example" -> AccountsStub.avatar(call)
                    "api.backend.example" -> HouseholdStub.handle(call)
                    "api.sync-host.example" -> SyncStub.handle(call)
                    else -> null
                } ?: StubReply.error(404, "Не найдено")
            }
            exchange.responseHeaders.set("Content-Type", reply.contentType)
            exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        } finally {
            exchange.close()
        }
    }
}

internal class StubCall(val method: String, val path: String, val cookies: Map<String, String>, val body: String) {
    /** The JSON body, or an empty object when there is none. */
    val json: JsonObject get() = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
}

internal class StubReply(val status: Int, val body: ByteArray, val contentType: String = "application/json; charset=utf-8") {
    companion object {
        fun json(status: Int, json: JsonObject) = StubReply(status, json.toString().toByteArray())
        /** 200 with `success: true` and the given fields. */
        fun ok(fields: JsonObject = JsonObject(emptyMap())) = json(200, JsonObject(mapOf("success" to JsonPrimitive(true)) + fields))
        fun error(status: Int, message: String) = json(status, buildJsonObject {
            put("success", false)
            put("message", message)
        })
    }
}
