// Stand-in for the household API (https://api.backend.example/dalritor/v1/household…), which can't
// be had here: a small working replacement that keeps households and members in memory. Every user
// is in one household; one with none gets a household of their own, as its owner. Answers in the
// shape PlumAuthRepository.applyHouseholdJson reads.
package com.dalritor.stubs

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class StubMember(
    val id: String,
    var userId: Int?, // null while the invitation is not taken up
    val invitedEmail: String?,
    val role: String,
    var canAdd: Boolean,
    var canEdit: Boolean,
    var canDelete: Boolean,
)

internal class StubHousehold(val id: String, val ownerId: Int, val members: MutableList<StubMember>)

internal object HouseholdStub {
    private const val PREFIX = "/dalritor/v1/household"
    private val households = mutableListOf<StubHousehold>()
    private var nextId = 1

    /**
     * The user's household and membership. A pending invitation for the user's e-mail is taken up
     * when the user has no household or only an own one that nobody else is in.
     */
    fun householdOf(user: StubUser): Pair<StubHousehold, StubMember> {
        val current = households.firstNotNullOfOrNull { h -> h.members.find { it.userId == user.id }?.let { h to it } }
        val invite = households.firstNotNullOfOrNull { h ->
            h.members.find { it.userId == null && it.invitedEmail.equals(user.email, ignoreCase = true) }?.let { h to it }
        }
        if (invite != null && (current == null || current.first.members.size == 1)) {
            current?.let { households.remove(it.first) }
            invite.second.userId = user.id
            return invite
        }
        if (current != null) return current
        val owner = StubMember("m${nextId++}", user.id, null, "owner", canAdd = true, canEdit = true, canDelete = true)
        val household = StubHousehold("h${nextId++}", user.id, mutableListOf(owner))
        households += household
        return household to owner
    }

    /** The household the user is in now, without creating or joining one. */
    fun currentHouseholdId(userId: String): String? =
        households.find { h -> h.members.any { it.userId.toString() == userId } }?.id

    fun handle(call: StubCall): StubReply? {
        if (call.path != PREFIX && !call.path.startsWith("$PREFIX/")) return null
        val user = AccountsStub.userFor(call) ?: return StubReply.error(401, "Не авторизован")
        val (household, me) = householdOf(user)
        val action = call.path.removePrefix(PREFIX)
        val isOwner = household.ownerId == user.id
        return when {
            call.method == "GET" && action == "" -> StubReply.ok(householdJson(household, me))
            call.method == "POST" && action == "/leave" -> {
                if (isOwner) return StubReply.error(400, "Владелец не может покинуть семью")
                household.members.remove(me)
                StubReply.ok()
            }
            call.method == "POST" && action == "/invite" -> {
                if (!isOwner) return StubReply.error(403, "Только владелец может приглашать")
                val body = call.json
                val email = body["email"]?.jsonPrimitive?.content?.trim().orEmpty()
                if (email.isEmpty()) return StubReply.error(400, "Укажите e-mail")
                val already = household.members.any {
                    it.invitedEmail.equals(email, ignoreCase = true) ||
                        AccountsStub.userById(it.userId.toString())?.email.equals(email, ignoreCase = true)
                }
                if (already) return StubReply.error(409, "Этот e-mail уже есть в семье")
                household.members += StubMember(
                    "m${nextId++}", null, email, "member",
                    body.flag("can_add"), body.flag("can_edit"), body.flag("can_delete"),
                )
                StubReply.ok()
            }
            action.startsWith("/members/") && call.method in listOf("PATCH", "DELETE") -> {
                if (!isOwner) return StubReply.error(403, "Только владелец может управлять участниками")
                val member = household.members.find { it.id == action.removePrefix("/members/") }
                    ?: return StubReply.error(404, "Участник не найден")
                if (member.role == "owner") return StubReply.error(400, "Нельзя менять владельца")
                if (call.method == "DELETE") {
                    household.members.remove(member)
                } else {
                    val body = call.json
                    member.canAdd = body.flag("can_add", member.canAdd)
                    member.canEdit = body.flag("can_edit", member.canEdit)
                    member.canDelete = body.flag("can_delete", member.canDelete)
                }
                StubReply.ok()
            }
            else -> null
        }
    }

    private fun JsonObject.flag(key: String, default: Boolean = false) = this[key]?.jsonPrimitive?.boolean ?: default

    private fun householdJson(household: StubHousehold, me: StubMember) = buildJsonObject {
        putJsonObject("household") {
            put("id", household.id)
            put("name", "Семья")
            put("owner_user_id", household.ownerId.toString())
        }
        putJsonArray("members") {
            for (member in household.members) addJsonObject {
                put("id", member.id)
                put("user_id", member.userId?.toString() ?: "")
                put("display_name", member.userId?.let { AccountsStub.userById(it.toString())?.displayName } ?: "")
                put("invited_email", member.invitedEmail ?: "")
                put("role", member.role)
                put("status", if (member.userId == null) "invited" else "active")
                put("can_add", member.canAdd)
                put("can_edit", member.canEdit)
                put("can_delete", member.canDelete)
            }
        }
        putJsonObject("permissions") {
            put("is_owner", household.ownerId == me.userId)
            put("can_add", me.canAdd)
            put("can_edit", me.canEdit)
            put("can_delete", me.canDelete)
        }
        putJsonObject("snapshotMeta") { put("version", SyncStub.versionOf(household.id)) }
    }

    fun reset() {
        households.clear()
        nextId = 1
    }
}
