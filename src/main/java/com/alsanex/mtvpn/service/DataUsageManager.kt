/*
 * Tracks VPN traffic from a local stats endpoint and periodically reports how much it has grown to
 * a network repository. start() sets running, starts a stats read loop that pauses connectDelay
 * between reads, starts a report loop unless the current user is freemium, and observes the user
 * callback so that each new user rebases the count. The stats loop writes usageMb, the user
 * observer resets baseUsageMb to usageMb, and reportUsage sends the difference between them.
 * stop() clears running and cancels both jobs, and both loops check running before they
 * reschedule.
 */
package com.alsanex.mtvpn.service

import android.content.Context
import com.alsanex.mtvpn.models.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.Callback
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.XrayStatsClient

class DataUsageManager {

    private val TAG = "DataUsageManager"
    private var pollJob: Job? = null
    private var usageJob: Job? = null
    private val userLiveData: Callback<User?> = Callback()
    private var usageMb: Int = 0
    private var baseUsageMb: Int = 0
    private var deltaMb: Int = 0
    private var running: Boolean = false

    /**
     * Loopback host and port handed to XrayStatsClient for stats reads.
     */
    private val serverAddress: String = "127.0.0.1:34512"

    /**
     * Used as the pause between stats reads, 10 s, not as a one-time connect wait.
     */
    private val connectDelay: Long
        get() = 10000

    /**
     * 2 × 60 × 1000 = 120000 ms between reports.
     */
    private val pollIntervalMs: Long
        get() = 2 * 60 * 1000L

    fun start(context: Context, networkRepository: NetworkRepository) {

        val fileStore = FileSettingsStore(context)
        val statsClient = XrayStatsClient(serverAddress, context)
        running = true
        startUsageCollection(statsClient, connectDelay, fileStore)

        val user = userLiveData.value
        // A null user also passes this check, so polling starts unless the current user is known
        // to be freemium.
        if (user?.code != "freemium") {

            startPolling(fileStore, networkRepository)
        }


        usageMb = 0

        val userObserver: (User?) -> Unit = { u ->
            if (u != null) {
                // Rebasing on each user update means later reports count only growth after it;
                // e.g. usage 120 MB at the update makes a later reading of 125 MB a delta of 5.
                baseUsageMb = usageMb
                deltaMb = 0
                fileStore.saveProfile(u)
            } else {
                deltaMb = 0
            }
        }

        userLiveData.observeForever(userObserver)
    }

    fun stop() {
        running = false
        pollJob?.cancel()
        usageJob?.cancel()
    }

    // Reads the traffic total from the local stats endpoint, then schedules the next read.
    private fun startUsageCollection(
        statsClient: XrayStatsClient,
        intervalMs: Long,
        fileStore: FileSettingsStore,
    ) {
        usageJob = CoroutineScope(Dispatchers.IO).launch {
            statsClient.collectStats(
                { totalBytes ->
                    if (!running) {
                        // Returning here also skips the rescheduling below, so the read loop ends
                        // once stop() has run.
                        return@collectStats
                    }
                    // Null or zero totals, or a read before any profile is saved, leave usageMb
                    // unchanged but still reschedule the next read.
                    if (totalBytes != null && totalBytes > 0 && fileStore.profile != null) {
                        // Whole megabytes, truncated: 3,500,000 bytes gives 3.
                        usageMb = (totalBytes / (1024L * 1024L)).toInt()
                        // Only for freemium users is the user copied with usageMb in the fourth
                        // constructor position and posted back; all other fields are carried over
                        // unchanged.
                        if (userLiveData.value?.code == "freemium") {
                            userLiveData.value?.let { oldUser ->
                                userLiveData.postValue(
                                    User(
                                        oldUser.id, oldUser.name, oldUser.flow, usageMb, oldUser.emergencyFlow,
                                        oldUser.emergencyUsedFlow, oldUser.expire, oldUser.firstLogin, oldUser.maxConnections,
                                        oldUser.code, oldUser.devices, oldUser.level,
                                        oldUser.message, oldUser.active, oldUser.emergency, oldUser.freemiumEnabled
                                    )
                                )
                            }
                        }
                    }

                    // The next read is scheduled from inside the callback and replaces usageJob,
                    // so stop() cancels the pending delay.
                    usageJob = CoroutineScope(Dispatchers.IO).launch {
                        delay(intervalMs)
                        if (running) {
                            startUsageCollection(statsClient, intervalMs, fileStore)
                        }
                    }
                }
            )
        }
    }

    // Reports the usage growth since the last user update once per poll interval.
    private fun startPolling(fileStore: FileSettingsStore, networkRepository: NetworkRepository) {
        pollJob = CoroutineScope(Dispatchers.IO).launch {
            if (!running) {
                return@launch
            }

            // The delay comes first, so the first report is sent two minutes after start.
            delay(pollIntervalMs)
            reportUsage(fileStore, networkRepository)

            if (running) {
                startPolling(fileStore, networkRepository)
            }
        }
    }

    // One poll step: the `flow` report of the usage growth since the last user update.
    internal suspend fun reportUsage(fileStore: FileSettingsStore, networkRepository: NetworkRepository) {
            // Recomputed on every poll; the user observer zeroes it on each user update.
            deltaMb = usageMb - baseUsageMb
            // Growth of 0 or 1 MB sends nothing; usage 130 against a base of 128 sends 2.
            if (deltaMb > 1) {
                // A missing gateway or profile falls back to empty strings rather than skipping
                // the report.
                val dest = fileStore.gateway?.dest ?: ""
                val code = fileStore.profile?.code ?: ""
                networkRepository.startPing(dest, code, deltaMb, userLiveData)
            }
    }
}
