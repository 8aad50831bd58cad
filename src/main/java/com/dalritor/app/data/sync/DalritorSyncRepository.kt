/*
 * Pushes and pulls whole data snapshots to a cloud sync endpoint over HTTP, and tracks a local
 * cloud version counter kept in AppSettings. Each public entry point that reaches the server
 * switches to Dispatchers.IO and holds SyncCoordinator.mutex, so the private Locked methods run
 * one at a time. A push first probes the server and lowers the local counter if it is ahead, then
 * sends the snapshot with that counter as baseVersion. A pull compares the server version with the
 * counter to decide whether to import. Both update the counter, the last backup date and
 * syncStatus, and request turns HTTP errors into DalritorSyncException.
 */
package com.dalritor.app.data.sync

import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.backup.SnapshotDTO
import com.dalritor.app.data.backup.SyncPushRequest
import com.dalritor.app.data.backup.SyncResponse
import com.dalritor.app.domain.DateUtils
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Синхронизация снимков данных с облачным API.
 */
class DalritorSyncRepository(
    private val backupRepository: BackupRepository,
    private val appSettings: AppSettings,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Human-readable status set by pushLocked and by each branch of pullLocked; it is never reset
    // on failure, so after an exception it still shows the last success.
    var syncStatus: String = "Не подключено"

    // Read fresh from AppSettings on every access, so a setCloudVersion call is seen by later
    // reads in the same method.
    private val cloudVersion: Int
        get() = appSettings.cloudVersion.value

    private fun setCloudVersion(value: Int) {
        appSettings.setCloudVersion(value)
    }

    suspend fun push(
        userId: String,
        authToken: String,
        canPush: Boolean = true,
    ): SyncResult = withContext(Dispatchers.IO) {
        // Here a missing permission throws, whereas pushWithConflictRetry returns the current
        // state instead.
        if (!canPush) {
            throw DalritorSyncException("Нет права сохранять семейные данные")
        }
        SyncCoordinator.mutex.withLock {
            pushLocked(userId, authToken)
        }
    }

    suspend fun pushWithConflictRetry(
        userId: String,
        authToken: String,
        canPush: Boolean = true,
    ): SyncResult = withContext(Dispatchers.IO) {
        if (!canPush) {
            // Returns the stored counter and last backup date, or 0 when no date is stored,
            // without touching the network or the lock.
            return@withContext SyncResult(cloudVersion, appSettings.lastBackupDate.value ?: 0L)
        }
        SyncCoordinator.mutex.withLock {
            // Captured before pushing, because resolving a conflict below overwrites local data
            // with the cloud snapshot.
            val localSnapshot = backupRepository.exportSnapshot()
            try {
                pushLocked(userId, authToken)
            } catch (error: DalritorSyncException) {
                // Only a version conflict is retried, matched by the phrase in the conflict
                // messages of pushLocked and request's 409 fallback; a server-supplied 409 message
                // without that phrase is rethrown.
                if (error.message?.contains("новая версия", ignoreCase = true) != true) {
                    throw error
                }
                // With autoOnly false, a returned cloud snapshot is imported and its version
                // adopted, so the retried push carries the server's current version as
                // baseVersion.
                pullLocked(userId, authToken, autoOnly = false) { snapshot ->
                    backupRepository.importSnapshot(snapshot)
                }
                // Puts the pre-conflict local data back over the pulled data, so the second push
                // sends local content under the cloud's version; a second conflict is not caught.
                backupRepository.importSnapshot(localSnapshot)
                pushLocked(userId, authToken)
            }
        }
    }

    suspend fun pull(
        userId: String,
        authToken: String,
        autoOnly: Boolean = false,
        importSnapshot: (suspend (SnapshotDTO) -> Unit)?,
    ): SyncResult = withContext(Dispatchers.IO) {
        SyncCoordinator.mutex.withLock {
            pullLocked(userId, authToken, autoOnly, importSnapshot)
        }
    }

    // Order matters: the heal probe may lower cloudVersion before it is read as baseVersion, and
    // conflict is checked before success.
    private suspend fun pushLocked(
        userId: String,
        authToken: String,
    ): SyncResult {
        healCloudVersionIfNeeded(userId, authToken)
        val snapshot = backupRepository.exportSnapshot()
        val payload = json.encodeToString(
            SyncPushRequest.serializer(),
            SyncPushRequest(snapshot = snapshot, baseVersion = cloudVersion),
        )
        val responseBody = request(
            path = "sync",
            method = "PUT",
            userId = userId,
            authToken = authToken,
            body = payload,
        )
        val response = json.decodeFromString(SyncResponse.serializer(), responseBody)
        if (response.conflict == true) {
            throw DalritorSyncException("На сервере более новая версия — подтяните изменения")
        }
        if (response.success == false) {
            throw DalritorSyncException(response.message ?: "Не удалось отправить данные")
        }
        // A response without version keeps the current counter; e.g. baseVersion 4 and no version
        // leaves 4.
        val newVersion = response.version ?: cloudVersion
        setCloudVersion(newVersion)
        syncStatus = "Сохранено в облаке"
        val updatedAt = parseUpdatedAt(response.updatedAt)
        appSettings.setLastBackupDate(updatedAt)
        return SyncResult(version = newVersion, updatedAtMillis = updatedAt)
    }

    private suspend fun pullLocked(
        userId: String,
        authToken: String,
        autoOnly: Boolean,
        importSnapshot: (suspend (SnapshotDTO) -> Unit)? = null,
    ): SyncResult {
        val responseBody = request(
            path = "sync",
            method = "GET",
            userId = userId,
            authToken = authToken,
        )
        // Unlike the heal probe, a malformed pull body is an error that carries the parser's
        // message.
        val response = try {
            json.decodeFromString(SyncResponse.serializer(), responseBody)
        } catch (error: Exception) {
            throw DalritorSyncException(
                "Неверный формат данных из облака: ${error.message ?: error.javaClass.simpleName}",
            )
        }
        if (response.success == false) {
            throw DalritorSyncException(response.message ?: "Не удалось получить данные")
        }
        // A response without version counts as 0, which the branches below treat as an empty
        // cloud.
        val cloudVer = response.version ?: 0
        val pulledAt = parseUpdatedAt(response.updatedAt)
        val snapshot = response.snapshot
        // Branches are tried in order; e.g. with a snapshot and importer, local 3 and cloud 5
        // imports and sets 5, local 5 and cloud 3 imports and rolls back to 3, and equal versions
        // import only when autoOnly is false.
        when {
            snapshot != null && importSnapshot != null && cloudVer > cloudVersion -> {
                importSnapshot(snapshot)
                setCloudVersion(cloudVer)
                syncStatus = "Получено из облака"
                appSettings.setLastBackupDate(pulledAt)
            }
            // Локальный счётчик опередил сервер — принимаем снимок из облака и откатываем счётчик.
            snapshot != null && importSnapshot != null && cloudVersion > cloudVer -> {
                importSnapshot(snapshot)
                setCloudVersion(cloudVer)
                syncStatus = "Синхронизация восстановлена"
                appSettings.setLastBackupDate(pulledAt)
            }
            snapshot != null && importSnapshot != null && !autoOnly -> {
                importSnapshot(snapshot)
                setCloudVersion(cloudVer)
                syncStatus = "Обновлено"
                appSettings.setLastBackupDate(pulledAt)
            }
            // Without a snapshot or importer, a newer cloud is only reported, not applied.
            cloudVer > cloudVersion -> {
                syncStatus = "Есть обновления в облаке"
            }
            // A manual pull that finds no cloud data and no snapshot resets a positive local
            // counter to 0.
            cloudVer == 0 && !autoOnly -> {
                setCloudVersion(0)
                syncStatus = "В облаке пока нет данных"
            }
            else -> {
                // Version 0 never overwrites the counter here, so an automatic pull of an empty
                // cloud leaves a positive local counter unchanged.
                if (cloudVer > 0) {
                    setCloudVersion(cloudVer)
                }
                syncStatus = "Данные актуальны"
            }
        }
        // The version is the counter after the branch ran; the date prefers the stored last backup
        // date and falls back to the server time when none is stored.
        return SyncResult(
            version = cloudVersion,
            updatedAtMillis = appSettings.lastBackupDate.value ?: pulledAt,
        )
    }

    /** Если на сервере версия меньше локальной — выравниваем счётчик. */
    private fun healCloudVersionIfNeeded(userId: String, authToken: String) {
        // An HTTP error here throws before anything is sent, while an unparsable body just skips
        // healing.
        val probe = request("sync", "GET", userId, authToken)
        val response = runCatching {
            json.decodeFromString(SyncResponse.serializer(), probe)
        }.getOrNull() ?: return
        val serverVersion = response.version ?: 0
        if (cloudVersion > serverVersion) {
            setCloudVersion(serverVersion)
        }
    }

    // Tries Instant.parse, then OffsetDateTime.parse, and falls back to the current time for null,
    // blank or unparsable input, so it never throws.
    private fun parseUpdatedAt(raw: String?): Long {
        if (raw.isNullOrBlank()) return DateUtils.nowMillis()
        return runCatching { Instant.parse(raw).toEpochMilli() }
            .getOrElse {
                runCatching {
                    OffsetDateTime.parse(raw).toInstant().toEpochMilli()
                }.getOrElse { DateUtils.nowMillis() }
            }
    }

    private fun request(
        path: String,
        method: String,
        userId: String,
        authToken: String,
        body: String? = null,
    ): String {
        val endpoint = URL("https://api.sync-host.example/dalritor/v1/$path")
        val connection = endpoint.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Credentials travel as cookies, not as an Authorization header.
                setRequestProperty(
                    "Cookie",
                    "userid=$userId; auth_token=$authToken",
                )
                // A timeout surfaces as an IOException from HttpURLConnection, not as
                // DalritorSyncException.
                connectTimeout = 15_000
                readTimeout = 15_000
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The writer is closed before the response code is read, which completes the
                    // request body.
                    OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body)
                    }
                }
            }
            val code = connection.responseCode
            // Non-2xx bodies come from errorStream, which may be null; orEmpty then turns the
            // missing body into an empty string.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // 401 and 409 are checked before the generic 400-and-up case, and for errors a parsed
            // server message is preferred over the default text.
            when {
                code == 401 -> throw DalritorSyncException("Не авторизован")
                code == 409 -> {
                    val parsed = runCatching {
                        json.decodeFromString(SyncResponse.serializer(), text)
                    }.getOrNull()
                    throw DalritorSyncException(
                        parsed?.message ?: "На сервере более новая версия — подтяните изменения",
                    )
                }
                code >= 400 -> {
                    val parsed = runCatching {
                        json.decodeFromString(SyncResponse.serializer(), text)
                    }.getOrNull()
                    throw DalritorSyncException(parsed?.message ?: "Ошибка сервера ($code)")
                }
            }
            return text
        } finally {
            // Runs on every path, including thrown errors, so each call uses and releases its own
            // connection.
            connection.disconnect()
        }
    }
}
