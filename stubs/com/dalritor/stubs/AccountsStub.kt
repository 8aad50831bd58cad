// Stand-in for the PlumID accounts API (api.accounts.example) and its avatar host
// (accounts.example), which can't be had here: users and sessions live in memory and are issued
// by the login-page stand-in (StubLogin). Only the calls of PlumApiService are answered.
package com.dalritor.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class StubUser(val id: Int, val name: String, val surname: String?, val email: String) {
    val displayName: String get() = listOfNotNull(name, surname).joinToString(" ")
}

internal object AccountsStub {
    private val users = mutableListOf<StubUser>()
    private val sessions = mutableMapOf<String, Int>() // auth_token -> user id

    /** Registers the user for this e-mail (once) and issues a new session: user id and token. */
    fun signIn(name: String, email: String): Pair<String, String> {
        val user = users.find { it.email.equals(email.trim(), ignoreCase = true) }
            ?: StubUser(
                id = 1001 + users.size,
                name = name.trim().substringBefore(' '),
                surname = name.trim().substringAfter(' ', "").trim().ifEmpty { null },
                email = email.trim(),
            ).also { users += it }
        val token = UUID.randomUUID().toString()
        sessions[token] = user.id
        return user.id.toString() to token
    }

    /** The user whose issued cookie pair the call carries. */
    fun userFor(call: StubCall): StubUser? {
        val id = sessions[call.cookies["auth_token"]] ?: return null
        if (call.cookies["userid"] != id.toString()) return null
        return users.find { it.id == id }
    }

    fun userById(id: String): StubUser? = users.find { it.id.toString() == id }

    fun handle(call: StubCall): StubReply? {
        if (call.method != "GET") return null
        if (call.path == "/plumbear/v1/auth/me") {
            val user = userFor(call) ?: return StubReply.error(401, "Не авторизован")
            return StubReply.ok(buildJsonObject { put("user_id", user.id) })
        }
        if (!call.path.startsWith("/plumbear/v1/users/")) return null
        val user = userById(call.path.substringAfterLast('/'))
            ?: return StubReply.json(404, buildJsonObject { put("success", false) })
        return StubReply.ok(buildJsonObject {
            putJsonObject("user") {
                put("id", user.id)
                put("name", user.name)
                put("surname", user.surname)
                put("nick", user.email.substringBefore('@'))
                put("email", user.email)
                put("avatar", "/avatars/${user.id}.png")
            }
        })
    }

    /** `/avatars/{id}.png`: a small PNG of one colour, different per user. */
    fun avatar(call: StubCall): StubReply? {
        val id = call.path.removePrefix("/avatars/").removeSuffix(".png")
        if (call.method != "GET" || userById(id) == null) return null
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color.getHSBColor((id.toInt() * 0.27f) % 1f, 0.5f, 0.85f)
        graphics.fillRect(0, 0, 64, 64)
        graphics.dispose()
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return StubReply(200, png, "image/png")
    }

    fun reset() {
        users.clear()
        sessions.clear()
    }
}
