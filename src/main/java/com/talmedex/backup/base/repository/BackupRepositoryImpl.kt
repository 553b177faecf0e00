/*
 * Queues resolution and backup work for a coroutine scope on two channels, and two loops started
 * in the init block drain them one request at a time. A resolution runs BackupRun, loads local
 * backup data, lists remote files and passes both to ResolutionTask. The outcome goes to the
 * caller's callback and, on success, to the resolutions shared flow. A backup request fetches the
 * platform's contexts and, for each one, resolves it and then runs BackupTask over the resolved
 * nodes, relaying progress as RemoteEvent values on the events channel. useCache is false, so the
 * cache read and the cache write are never taken.
 */
package com.talmedex.backup.base.repository

import com.talmedex.backup.base.BackupContext
import com.talmedex.backup.base.Resolution
import com.talmedex.backup.base.remotefilesystem.EventInfo
import com.talmedex.backup.base.remotefilesystem.FileNode
import com.talmedex.backup.base.remotefilesystem.VNode
import com.talmedex.backup.base.tasks.ListRemoteFilesCallable
import com.talmedex.backup.base.tasks.Scope
import com.talmedex.kmm.Platform
import co.touchlab.stately.collections.IsoMutableMap
import events.RemoteEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import requests.BackupRequest
import requests.ResolutionCache
import requests.ResolutionRequest
import tasks.BackupRun
import tasks.BackupTask
import tasks.CancelState
import tasks.FileUpdateListener
import tasks.LoadBackupDataCallable
import tasks.ResolutionTask

class BackupRepositoryImpl(private val scope: CoroutineScope, private val platform: Platform) {
    private val useCache: Boolean = false
    private val resolutionCache: ResolutionCache = ResolutionCache()
    private val fileStates = IsoMutableMap<VNode, Any>()
    /**
     * Rendezvous channel: each send suspends until a receiver takes the event, which is why
     * sendEvent launches every send in its own coroutine.
     */
    private val events = Channel<RemoteEvent>()
    /**
     * No replay and no extra buffer: emit suspends until every current subscriber takes the value,
     * and a subscriber that joins later misses earlier resolutions.
     */
    private val resolutions = MutableSharedFlow<Resolution>(
        0,
        0,
        BufferOverflow.SUSPEND
    )
    /**
     * Drained by the init loop, so resolutions run one after another, never in parallel.
     */
    private val pendingResolutions = Channel<ResolutionRequest>()
    private val backupRequests = Channel<BackupRequest>()

    /**
     * Returns at once; the callback runs later on the scope with either a resolution or a
     * throwable, never both.
     */
    fun getResolution(
        context: BackupContext,
        includeAllDevices: Boolean,
        getFromCache: Boolean,
        result: (Resolution?, Throwable?) -> Unit
    ) {
        scope.launch {
            getResolutionScoped(context, includeAllDevices, getFromCache, result)
        }
    }

    /**
     * The nested launch lets this coroutine finish without waiting for the consumer loop to accept
     * the request.
     */
    private suspend fun getResolutionScoped(
        context: BackupContext,
        includeAllDevices: Boolean,
        getFromCache: Boolean,
        result: (Resolution?, Throwable?) -> Unit
    ) {
        scope.launch {
            pendingResolutions.send(
                ResolutionRequest(
                    scope,
                    context,
                    includeAllDevices,
                    getFromCache,
                    result
                )
            )
        }
    }

    /**
     * Each stage that fails reports (null, t) and returns before anything is emitted. BackupRun is
     * guarded by catching Exception, so an Error thrown there propagates to the caller instead.
     */
    private suspend fun executeResolution(
        context: BackupContext,
        includeAllDevices: Boolean,
        getFromCache: Boolean,
        skipCache: Boolean,
        result: suspend (Resolution?, Throwable?) -> Unit
    ) {
        if (useCache && !skipCache) {
            with(resolutionCache) {
                // A cached result is fresh while its age stays below the validity window, e.g.
                // stored at 10000 and read at 12500 gives an age of 2500, which is a hit; read at
                // 13000 gives 3000, which is a miss.
                if (timestamp > 0 && CACHE_VALIDITY_MILLIS > System.currentTimeMillis() - timestamp && this.result != null) {
                    val cached = this.result
                    // Copied to a local so the mutable property can be smart-cast to non-null.
                    if (cached != null) {
                        result(cached, null)
                        resolutions.emit(cached)
                        return
                    }
                }
            }
        }
        val backupRun = BackupRun(
            context,
            null
        )
        try {
            backupRun.call()
        } catch (t: Exception) {
            result(null, t)
            return
        }

        val localFiles = try {
            LoadBackupDataCallable(context).call()
        } catch (t: Throwable) {
            t.printStackTrace()
            result(null, t)
            return
        }
        // includeAllDevices widens the listing from contexts with a backup to all of them.
        val callable = ListRemoteFilesCallable(
            context,
            if (includeAllDevices) Scope.All else Scope.OnlyWithBackup,
            getFromCache
        )
        val remoteFiles = try {
            callable.call()
        } catch (t: Throwable) {
            t.printStackTrace()
            result(null, t)
            return
        }

        val resolutionTask = ResolutionTask(
            context,
            remoteFiles,
            localFiles
        )
        try {
            val res = resolutionTask.call()
            // Only a full result (all devices, not built from a cached listing) is stored, so
            // narrower results never replace it.
            if (useCache && includeAllDevices && !getFromCache) {
                resolutionCache.result = res
                resolutionCache.timestamp = System.currentTimeMillis()
            }
            // The flow is emitted before the callback runs, so the callback waits until flow
            // subscribers have received the value.
            resolutions.emit(res)
            result(res, null)
        } catch (t: Throwable) {
            t.printStackTrace()
            result(null, t)
        }
    }

    /**
     * Contexts are processed in order inside one coroutine, and the two flags below are shared by
     * every context's callbacks.
     */
    private fun CoroutineScope.doBackupOnceAsync(
        backupContexts: Collection<BackupContext>,
        eventUuid: String,
        vararg whiteList: FileNode,
        cancellationToken: CancelState? = null
    ): Job {
        // Set by any context, so one failure suppresses the final success event for the whole run.
        var didBackupFail = false
        var shouldTriggerNotification = false
        return launch {
            var backupsDoneCount = 0
            backupContexts.forEach { backupContext ->
                executeResolution(backupContext, false, false, false) { res, t ->
                    if (res != null) {
                        if (res.isSuccessful()) {
                            shouldTriggerNotification = true
                            sendEvent(
                                this@launch,
                                RemoteEvent(
                                    eventUuid,
                                    INFORMATION_DETERMINE_CHANGES_BACKUP,
                                    null
                                )
                            )
                        }
                        val pusherCallable = object : FileUpdateListener {
                            override fun onUpdate(fileNode: FileNode, pct: Int, event: Int) {
                                // Blocks the listener's thread while the resolution is recomputed
                                // for all devices without the cache. The file event is sent even
                                // if that fails, because the callback ignores its arguments, and
                                // runBlocking also waits for that send to be received.
                                if (event == FILE_BACKUP_SUCCEEDED) {
                                    // Refresh the resolution after each uploaded file before reporting it
                                    runBlocking {
                                        executeResolution(backupContext, true, false, true) { _, _ ->
                                            sendEvent(
                                                this@runBlocking,
                                                RemoteEvent(
                                                    eventUuid,
                                                    fileNode,
                                                    pct,
                                                    event
                                                )
                                            )
                                        }
                                    }
                                    // Counts uploaded files across all contexts; reported in the
                                    // final event.
                                    backupsDoneCount++
                                } else {
                                    // Events other than a finished upload are forwarded at once.
                                    sendEvent(
                                        this@launch,
                                        RemoteEvent(
                                            eventUuid,
                                            fileNode,
                                            pct,
                                            event
                                        )
                                    )
                                }
                            }
                        }
                        val backupTask = BackupTask(
                            backupContext,
                            res.nodes,
                            pusherCallable,
                            whiteList,
                            cancellationToken
                        )
                        try {
                            backupTask.run()
                            // The database is persisted only when the task returns without
                            // throwing.
                            backupContext.config.getDatabase().persist()
                        } catch (t: Throwable) {
                            didBackupFail = true
                            sendEvent(
                                this@launch, RemoteEvent(
                                    eventUuid, BACKUP_EXCEPTION, t.message
                                )
                            )
                        }
                    } else if (t != null) {
                        didBackupFail = true
                        sendEvent(
                            this@launch, RemoteEvent(
                                eventUuid, BACKUP_EXCEPTION, t.message
                            )
                        )
                    }
                }
            }
            // Needs no failure and at least one successful resolution; e.g. two contexts where the
            // first uploads 5 files and the second throws means no success event is sent.
            if (!didBackupFail && shouldTriggerNotification) {
                sendEvent(
                    this@launch, RemoteEvent(
                        eventUuid, null, 0, BACKUP_SUCCESSFUL, null, EventInfo().apply {
                            put("successful", backupsDoneCount)
                        }
                    )
                )
            }
        }
    }

    /**
     * When the channel is closed the event is dropped with a log line; otherwise the caller never
     * waits for a receiver.
     */
    private fun sendEvent(scope: CoroutineScope, event: RemoteEvent) {
        if (events.isClosedForSend) {
            println("Events Channel is closed")
        } else {
            scope.launch {
                events.send(event)
            }
        }
    }

    companion object {
        /**
         * Cache lifetime in milliseconds, compared with the age of resolutionCache.timestamp.
         */
        private const val CACHE_VALIDITY_MILLIS = 3000L
        /**
         * Event codes carried in RemoteEvent; the first is matched against the listener's event
         * argument.
         */
        private const val FILE_BACKUP_SUCCEEDED = 3
        private const val INFORMATION_DETERMINE_CHANGES_BACKUP = 101
        private const val BACKUP_SUCCESSFUL = 103
        private const val BACKUP_EXCEPTION = 104
    }

    /**
     * Both consumer loops start at construction; if a handler throws, consumeEach cancels that
     * channel and the loop ends.
     */
    init {
        scope.launch {
            backupRequests.consumeEach { request ->
                val backupContexts = BackupContext.getContexts(platform)
                // Each backup is joined before the next request is taken, so backups never
                // overlap.
                when (request) {
                    is BackupRequest.Start ->
                        doBackupOnceAsync(
                            backupContexts,
                            request.uuid,
                            *request.whiteList,
                            cancellationToken = request.cancellationToken
                        ).join()
                }
            }
        }
        // Queued resolutions never skip the cache; only the refresh after each uploaded file does.
        scope.launch {
            pendingResolutions.consumeEach { request ->
                executeResolution(
                    request.context,
                    request.includeAllDevices,
                    request.getFromCache,
                    false,
                    request.result
                )
            }
        }
    }

}
