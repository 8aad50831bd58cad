/*
 * Builds the app's data layer once at process start and exposes it through read-only properties
 * that callers reach via from(). A single Room database feeds one backup repository. The sync,
 * finance and auth repositories all share that backup repository, so they work over the same
 * DAO-backed store. The properties are lateinit, so reading them before onCreate finishes throws.
 */
package com.dalritor.app

import android.app.Application
import androidx.room.Room
import com.dalritor.app.data.AppSettings
import com.dalritor.app.data.FinanceRepository
import com.dalritor.app.data.api.PlumAuthRepository
import com.dalritor.app.data.backup.BackupRepository
import com.dalritor.app.data.db.DalritorDatabase
import com.dalritor.app.data.sync.DalritorSyncRepository

class DalritorApplication : Application() {

    lateinit var appSettings: AppSettings
        private set
    lateinit var financeRepository: FinanceRepository
        private set
    lateinit var syncRepository: DalritorSyncRepository
        private set

    override fun onCreate() {
        super.onCreate()
        appSettings = AppSettings.getInstance(this)
        val database = Room.databaseBuilder(
            this,
            DalritorDatabase::class.java,
            "dalritor.db"
        ).build()
        val backupRepository = BackupRepository(database.financeDao())
        syncRepository = DalritorSyncRepository(
            backupRepository = backupRepository,
            appSettings = appSettings
        )
        financeRepository = FinanceRepository(database.financeDao(), backupRepository, syncRepository)
        // Order matters here. Sync and backup must exist before the auth repository is attached to
        // them, and only then is it handed to the finance repository.
        val plumAuthRepository = PlumAuthRepository.getInstance(this)
        plumAuthRepository.attachSync(syncRepository, backupRepository)
        financeRepository.attachHouseholdAccess(plumAuthRepository)
    }

    companion object {
        /**
         * The cast throws ClassCastException if the manifest declares a different Application
         * class.
         */
        fun from(app: Application): DalritorApplication = app as DalritorApplication
    }
}
