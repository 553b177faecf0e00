/*
 * Schedules and tracks backup and file-copy jobs through WorkManager, and reads backup state for
 * callers. addFileToBackup records a node in the BackupContext database, enqueues an immediate
 * one-time BackupExecutor run under one unique work name, then stores that run's id against the
 * node. Periodic backups are a unique periodic request whose interval comes from the chosen
 * frequency, and that frequency is saved in Settings so the backupFrequency getter can read it
 * back. Copy jobs keep their item list in Settings under a fresh id and pass only that id to
 * CopyFileExecutor. State queries go through the repository's resolution, and results reach
 * listeners on the main dispatcher.
 */
package com.talmedex.backup.android.work

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.Operation
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import buildinfo.AppFlavor
import com.talmedex.backup.android.config.BackupOptions
import com.talmedex.backup.android.work.workmanager.BackupExecutor
import com.talmedex.backup.android.work.workmanager.CopyFileExecutor
import com.talmedex.backup.base.AddException
import com.talmedex.backup.base.BCBackupConfig
import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.filesystem.Flavor
import com.talmedex.backup.base.remotefilesystem.FileNode
import com.talmedex.backup.base.repository.BackupRepositoryImpl
import com.talmedex.backup.base.revision.CopyFileItem
import com.talmedex.backup.base.tasks.ListRemoteFilesCallable
import com.talmedex.backup.base.tasks.Scope
import com.talmedex.backup.jvmcommon.work.WorkSetup
import com.talmedex.kmm.Platform
import com.talmedex.kmm.platform.AndroidPlatform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import resolution.LogTag
import resolution.ResolutionListener
import resolution.ResolutionResult
import settings.BackupFrequency
import settings.Settings
import state.BackupDataReader
import state.BackupRun
import state.CancelledWork
import state.StateResolver
import storage.SharedPrefsHolder
import workdata.WorkInputData
import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

/**
 * Every createContext call builds a new BackupContext from config, so methods that call it several
 * times work with separate context objects.
 */
class BackupManager(
    val context: Context,
    val config: BCBackupConfig
) {
    /**
     * Property initializers run in declaration order, so workSetup must stay above repository,
     * which reads its dataSource.
     */
    private val workSetup: WorkSetup = WorkSetup(createContext())

    private val logTag: String =
        LogTag.PREFIX + "::" + BackupManager::class.java.simpleName

    /**
     * The periodic interval is the frequency value times this many minutes. For example, a
     * frequency whose value is 3 gives a 120-minute interval.
     */
    private val minutesPerUnit = 40

    private val deleteBackupFileTag = "com.talmedex.backup.android.backup.delete_baclup_file"
    private val copyBackupFileTag = "com.talmedex.backup.android.backup.copy_backup_file"
    private val singleFilePullTag = "com.talmedex.backup.android.backup.single_file_pull_tag"
    private val fileOprOnceTag = "com.talmedex.backup.android.backup.executor.fileopr_once"
    private val periodicTag = "com.talmedex.backup.android.backup.executor.periodic"
    private val copyFilesSingleTag =
        "com.talmedex.backup.android.backup.executor.copy_files.single"
    private val shareDownloadTag = "com.talmedex.backup.android.backup.share.download"
    private val shareDeleteTag = "com.talmedex.backup.android.backup.share.delete"
    private val shareCreateTag = "com.talmedex.backup.android.backup.share.create"

    private val retrieveSharedFileWorker = "retrieve_shared_file_worker"
    private val deleteSharedFileWorker = "delete_shared_file_worker"
    private val createSharedFileWorker = "create_shared_file_worker"

    /**
     * With APPEND_OR_REPLACE, a new immediate run queues behind the existing chain under the same
     * unique name. If that chain has failed or been cancelled, the new run replaces it instead of
     * inheriting the failure.
     */
    private val uniqueWorkPolicy: ExistingWorkPolicy =
        ExistingWorkPolicy.APPEND_OR_REPLACE
    /**
     * With KEEP, a periodic request under periodicTag that already exists stays in place, and the
     * new request is dropped, even if its frequency or network constraint differs.
     */
    private val periodicWorkPolicy: ExistingPeriodicWorkPolicy =
        ExistingPeriodicWorkPolicy.KEEP

    private val repository = BackupRepositoryImpl(workSetup.dataSource, config.getPlatform())

    interface BackupCallback

    /**
     * Synchronized on the instance, so the limit check and the insert do not interleave for
     * callers sharing one manager. Example: with limit 10 and count 10, a new unforced node throws
     * AddException. A node that is already stored proceeds.
     */
    @Synchronized
    @Throws(AddException::class)
    fun addFileToBackup(
        fileNode: FileNode,
        recursive: Boolean,
        tags: Array<String>?,
        force: Boolean
    ) {

        // Inside this method, context is this BackupContext and shadows the Android Context
        // property.
        val context = createContext()
        val limit = context.database.maxFileCount()
        val isLocal = context.database.contains(fileNode)
        val count = context.database.fileCount()
        // The file limit only applies to new files unless forced; -1 means no limit
        if (!isLocal && !force && limit != -1 && count >= limit)
        {
            throw AddException()
        }

        // The node is stored before the backup run is enqueued.
        context.database.addFileNode(fileNode, recursive)

        // The node's own work tag always comes first, followed by any caller tags. Null tags leave
        // a single entry.
        val delegate: Array<String> = arrayOf(fileNode.workTag())

        val t = delegate.toMutableList()

        if (tags != null) {
            t.addAll(tags)
        }

        val uuid: UUID = enqueueBackup(*t.toTypedArray())

        // Links the stored node to the id of the run just enqueued.
        val successInputData = WorkInputData(uuid.toString())

        context.database.setWorkData(fileNode, successInputData)

        // Records when the last add happened. apply() writes the preference asynchronously.
        SharedPrefsHolder
            .getPreferences()
            .edit()
            .run {
                putLong("last_viewed_add_timestamp_v01", System.currentTimeMillis())
                apply()
            }
    }

    /**
     * Asks WorkManager to cancel, then records the id in CancelledWork.ids before the returned
     * Operation has completed.
     */
    fun cancelWorkTracked(uuid: UUID) : Operation
    {
        val wm = WorkManager.getInstance(context)

        val operation = wm.cancelWorkById(uuid)

        CancelledWork.ids.add(uuid.toString())

        return operation
    }

    fun schedulePeriodicBackup(frequency: BackupFrequency, onWifiOnly: Boolean): UUID?
    {

        val backupOptions =
            BackupOptions.Builder(
                context,
                BCBackupConfig::class.java
            )
                .setFrequency(frequency)
                .setConfigClass(BCBackupConfig::class.java)
                .setBackupOnWifiOnly(onWifiOnly)
                .setDirectionMask(4)
                .build()

        val backupFrequency = backupOptions.frequency
        // The frequency is saved before the branch, so OFF is stored too. The !! throws if the
        // built options have no frequency.
        Settings.putInt("backup_frequency_integer", backupFrequency!!.value)

        val uuid: UUID?
        if (backupOptions.frequency == BackupFrequency.OFF) {
            Log.d(
                logTag,
                "Backup set to OFF"
            )
            uuid = null
        } else {
            val dataBuilder: Data.Builder = Data.Builder()
            // The whole options object travels to the executor as JSON under the "config" key.
            dataBuilder.putString("config", backupOptions.toJson())
            val c1 = BackupExecutor::class.java

            // Failed runs retry with exponential backoff starting at 30 seconds: 30 s, 60 s, 120 s
            // and so on. WorkManager caps the delay.
            val b =
                PeriodicWorkRequest.Builder(c1,
                (backupOptions.frequency!!.value * minutesPerUnit).toLong(),  TimeUnit.MINUTES)
                    .addTag("com.talmedex.backup.android.backup.periodic_backup_worker")
                    .setConstraints(constraintsFor(backupOptions))
                    .setBackoffCriteria(
                        BackoffPolicy.EXPONENTIAL,
                        30000,
                        TimeUnit.MILLISECONDS
                    )
                    .setInputData(dataBuilder.build())

            val backupPeriodicRequest: PeriodicWorkRequest = b.build()

            // Enforce a single work instance
            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniquePeriodicWork(
                periodicTag,
                periodicWorkPolicy,
                backupPeriodicRequest
            )
            uuid = backupPeriodicRequest.id
        }

        return uuid
    }

    /**
     * Keeping the item list out of Data avoids WorkManager's 10 KB limit on input data. The
     * executor receives only the id and the three paths.
     */
    fun enqueueCopyFiles(
        copyFileItems: List<CopyFileItem>,
        sourceStoragePath: String?,
        destStoragePath: String?,
        destAbsolutePath: String?
    ): UUID {
        val dataBuilder = Data.Builder()

        // Each call gets a distinct id, so concurrent copy jobs never share a Settings key.
        val id = nextCopyId()

        dataBuilder.putLong("file_copy_data_id", id)

        val json = Json.encodeToString(ListSerializer(CopyFileItem.serializer()), copyFileItems)

        // The key is the prefix plus the id. For example, id 42 gives
        // "file_copy_executor_data_json42".
        Settings.putString(
            "file_copy_executor_data_json" + id,
            json
        )

        // Null paths are accepted here and simply stored as null values in Data.
        dataBuilder.putString("destAbsolutePath", destAbsolutePath)
        dataBuilder.putString("sourceStoragePath", sourceStoragePath)
        dataBuilder.putString("destStoragePath", destStoragePath)

        val copyFileExecutorRequest1: OneTimeWorkRequest.Builder =
            OneTimeWorkRequest.Builder(CopyFileExecutor::class.java)
                .addTag("com.talmedex.android.backup.Run_once_copy_files")
                .setConstraints(constraintsFor(null))
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10000,
                    TimeUnit.MILLISECONDS
                )
                .setInputData(dataBuilder.build())

        // The cast always succeeds because the builder is a OneTimeWorkRequest.Builder.
        val copyFileExecutorRequest: WorkRequest = copyFileExecutorRequest1.build()

        val workManager = WorkManager.getInstance(context)
        // All copy jobs share one unique name with APPEND_OR_REPLACE, so they run one after
        // another.
        workManager.enqueueUniqueWork(
            copyFilesSingleTag,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            copyFileExecutorRequest as OneTimeWorkRequest
        )

        return copyFileExecutorRequest.id
    }

    /**
     * get() blocks the calling thread until WorkManager answers. A null tag throws at the !!
     * before any query is made. Query failures are logged and treated as no matching work. The
     * first WorkInfo whose state is in states wins, in list order.
     */
    fun findWorkIdByTag(tag: String?, states: List<WorkInfo.State>): UUID? {
        val workManager = WorkManager.getInstance(context)

        val workInfos: List<WorkInfo> =
            try {
                workManager.getWorkInfosByTag(
                    tag!!).get()
            } catch (e: ExecutionException) {
                Log.d(logTag, "ExecutionException in isWorkScheduled: $e")
                emptyList()
            } catch (e: InterruptedException) {
                Log.d(logTag, "InterruptedException in isWorkScheduled: $e")
                emptyList()
            }

        for (workInfo in workInfos) {
            val workState = workInfo.state

            if (states.contains(workState)) {
                return workInfo.id
            }
        }

        return null
    }

    val backupFrequency: BackupFrequency
        get() {
            // A missing key reads as 0. It then maps to whichever of HIGH, MEDIUM or LOW has value
            // 0, or else to OFF.
            val integerValue =
                Settings.store.preferences.getInt("backup_frequency_integer", 0)

            // Any stored value that matches no frequency means OFF
            var map: BackupFrequency = BackupFrequency.HIGH

            // Checks HIGH, then MEDIUM, then LOW. For example, a stored value equal to LOW.value
            // falls through two checks and stops at LOW.
            if (map.value != integerValue) {
                map = BackupFrequency.MEDIUM

                if (map.value != integerValue) {
                    map = BackupFrequency.LOW

                    if (map.value != integerValue) {
                        map = BackupFrequency.OFF
                    }
                }
            }

            return map
        }

    /**
     * Unlike cancelWorkTracked, this does not record the id in CancelledWork. It throws on a null
     * uuid.
     */
    fun cancelWork(uuid: UUID?)
    {
        val wm = WorkManager.getInstance(context)

        wm.cancelWorkById(uuid!!)
    }

    /**
     * Only RUNNING and ENQUEUED count. Work that is BLOCKED behind another item in its chain is
     * not reported.
     */
    fun isWorkScheduled(tag: String?): UUID? {
        val states = listOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)
        return findWorkIdByTag(tag, states)
    }

    /**
     * No caching: each call returns a new BackupContext for the same config.
     */
    fun createContext(): BackupContext
    {
        val result = BackupContext(this.config)

        return result
    }

    /**
     * Wi-Fi-only is false here, so constraintsFor(null) would give the same CONNECTED constraint.
     */
    fun enqueueBackup(vararg tags: String): UUID {

        val backupOptions =
            BackupOptions.Builder(
                this.context,
                this.config.javaClass
            )
                .setBackupOnWifiOnly(false)
                .setConfigClass(this.config.javaClass)
                .setDirectionMask(4)
                .build()



        val dataBuilder = Data.Builder()
        dataBuilder.putString("config", backupOptions.toJson())

        val b = OneTimeWorkRequest.Builder(BackupExecutor::class.java)
            .addTag("com.talmedex.backup.android.backup.immediate_backup_worker")
            .setConstraints(constraintsFor(null))
            .setBackoffCriteria(
                BackoffPolicy.LINEAR,
                10000,
                TimeUnit.MILLISECONDS
            ).setInputData(dataBuilder.build())

        // Expedited only when the executor supports channels. Once the expedited quota is used up,
        // the request runs as ordinary work.
        if (BackupExecutor.supportsChannels()) {
            b.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        }

        val immediateBackupRequest: WorkRequest = b.build()

        val workManager = WorkManager.getInstance(context)

        // Shares the fileOprOnceTag unique name with uniqueWorkPolicy, so consecutive adds chain
        // instead of running in parallel.
        workManager.enqueueUniqueWork(
            fileOprOnceTag,
            uniqueWorkPolicy,
            immediateBackupRequest as OneTimeWorkRequest
        )

        return immediateBackupRequest.id
    }

    /**
     * The callback is moved to the main dispatcher. An error takes precedence over a resolution,
     * and if both are null the listener is never called.
     */
    fun getCurrentState(listener: ResolutionListener) {
        repository.executeResolution(
            createContext(),
            true,
            false
        ) { resolution, error ->
            CoroutineScope(Dispatchers.Main).launch {
                when {
                    error != null -> listener.onError(error)
                    resolution != null -> listener.onResolved(resolution)
                }
            }
        }
    }

    /**
     * Steps run in order, each with its own context: a synchronous BackupRun, then the remote
     * listing, then the local read. Arguments are evaluated left to right, so lister.call() runs
     * before reader.call(). A null scope throws at the !!.
     */
    @Throws(Exception::class)
    fun loadState(scope: Scope?): ResolutionResult {
        BackupRun(createContext(), null).call()

        val reader = BackupDataReader(createContext())

        val lister =
            ListRemoteFilesCallable(
                createContext(),
                scope!!,
                false
            )

        return StateResolver(createContext(), lister.call(), reader.call()).call()
    }

    interface RefreshListener {
        fun onFailure()
        fun onFileFound(node: FileNode)
    }

    /**
     * With a null listener, the resolution still runs but its result is discarded. A match is by
     * localName among local or remote nodes, chosen by fileNode.isLocal(). onFileFound may fire
     * several times or not at all, and onFailure fires only on error.
     */
    fun refreshFromLastState(fileNode: FileNode, listener: RefreshListener?) {
        repository.executeResolution(
            createContext(),
            false,
            false
        ) { resolution, error ->
            if (listener != null) {
                CoroutineScope(Dispatchers.Main).launch {
                    when {
                        error != null -> listener.onFailure()
                        resolution != null -> {
                            val list = if (fileNode.isLocal()) {
                                // Throws if the resolution has no listing.
                                resolution.listing!!.localNodes()
                            } else {
                                resolution.listing!!.remoteNodes
                            }
                            for (n in list) {
                                if (n.localName == fileNode.localName) {
                                    listener.onFileFound(n)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The LiveData emits each change of the work's WorkInfo for as long as it is observed.
     */
    fun getWorkInfoLiveData(workId: UUID): LiveData<WorkInfo> {
        val workManager = WorkManager.getInstance(context)
        return workManager.getWorkInfoByIdLiveData(workId)
    }

    companion object {

        /**
         * Lives in the companion object, so all instances share it. It resets to 0 when the
         * process starts.
         */
        private var lastCopyId = 0L

        @Synchronized
        private fun nextCopyId(): Long {
            val now = System.currentTimeMillis()
            // Ids strictly increase even within one millisecond or if the clock moves back. For
            // example, with now 1000 and last 1000 the next id is 1001, and with now 1005 it is
            // 1005.
            lastCopyId = if (now > lastCopyId) now else lastCopyId + 1
            return lastCopyId
        }

        /**
         * Null options, or options that are not Wi-Fi-only, require any connected network.
         * Wi-Fi-only requires an unmetered one.
         */
        fun constraintsFor(options: BackupOptions?): Constraints {
            return Constraints.Builder().apply {
                val networkType = when {
                    options?.isBackupOnWifiOnly == true -> NetworkType.UNMETERED
                    else -> NetworkType.CONNECTED
                }
                setRequiredNetworkType(networkType)

            }.build()
        }

        @Throws(Exception::class)
        fun create(
            context: Context,
            backupConfigClass: Class<out BCBackupConfig?>
        ): BackupManager {

            // The config class must expose a public (Platform, Flavor, String, String)
            // constructor. If it does not, getConstructor throws NoSuchMethodException.
            val constructor = backupConfigClass.getConstructor(
                Platform::class.java,
                Flavor::class.java,
                String::class.java,
                String::class.java
            )

            val config: BCBackupConfig = constructor.newInstance(
                AndroidPlatform(context.applicationContext),
                AppFlavor.current(),
                "BackupChest",
                "com.talmedex.backup.android.backup"
                ) as BCBackupConfig
            // The application context is used, so the manager never holds an Activity context.
            return BackupManager(context.applicationContext, config)
        }
    }
}
