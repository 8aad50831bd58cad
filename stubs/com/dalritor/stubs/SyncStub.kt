// Stand-in for the cloud sync API (https://api.sync-host.example/dalritor/v1/sync), which can't be
// had here: a small working replacement that keeps one snapshot per household in memory, with a
// version raised by one on every accepted push. Answers in the shape of SyncResponse.
package com.dalritor.stubs

import java.time.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class StoredSnapshot(val version: Int, val snapshot: JsonElement, val updatedAt: String)

internal object SyncStub {
    private val snapshots = mutableMapOf<String, StoredSnapshot>() // household id ->

    fun versionOf(householdId: String): Int = snapshots[householdId]?.version ?: 0

    fun stored(userId: String): StoredSnapshot? = HouseholdStub.currentHouseholdId(userId)?.let { snapshots[it] }

    fun handle(call: StubCall): StubReply? {
        if (call.path != "/dalritor/v1/sync") return null
        val user = AccountsStub.userFor(call) ?: return StubReply.error(401, "Не авторизован")
        val (household, me) = HouseholdStub.householdOf(user)
        val stored = snapshots[household.id]
        return when (call.method) {
            "GET" -> StubReply.ok(buildJsonObject {
                put("version", stored?.version ?: 0)
                if (stored != null) {
                    put("snapshot", stored.snapshot)
                    put("updated_at", stored.updatedAt)
                }
            })
            "PUT" -> {
                if (!me.canAdd && !me.canEdit && !me.canDelete) {
                    return StubReply.error(403, "Нет права сохранять семейные данные")
                }
                val body = call.json
                val current = stored?.version ?: 0
                if (body["base_version"]?.jsonPrimitive?.int != current) {
                    return StubReply.json(409, buildJsonObject {
                        put("success", false)
                        put("conflict", true)
                        put("version", current)
                        put("message", "На сервере более новая версия — подтяните изменения")
                    })
                }
                val saved = StoredSnapshot(current + 1, body.getValue("snapshot"), Instant.now().toString())
                snapshots[household.id] = saved
                StubReply.ok(buildJsonObject {
                    put("version", saved.version)
                    put("updated_at", saved.updatedAt)
                })
            }
            else -> null
        }
    }

    fun reset() = snapshots.clear()
}
