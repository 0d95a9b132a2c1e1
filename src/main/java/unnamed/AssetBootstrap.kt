package unnamed

import android.content.Context
import android.util.Log
import com.alsanex.mtvpn.models.AppConfig
import com.alsanex.mtvpn.models.ApplicationStatus
import com.alsanex.mtvpn.models.ApplicationStatusElement
import com.alsanex.mtvpn.models.Asset
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.PingTarget
import com.alsanex.mtvpn.models.RoutingPolicy
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Downloads + persists everything the app needs that isn't strictly per
 * user: remote gateways, the gateway's config (which also carries asset
 * descriptors, the routing file, the routing policy and the ping target),
 * the assets themselves and update discovery.
 */
class AssetBootstrap(
    private val networkRepository: NetworkRepository,
    private val fileData: FileSettingsStore,
    private val preferences: Preferences,
    private val sessionRepository: SessionRepository,
    private val appContext: Context,
) {

    /**
     * Result of comparing the active gateway's [ApplicationStatus] block
     * against the installed build. Only emitted when the remote's
     * elements describe a strictly newer release whose per-device
     * variant (ARM64 / ARMv7 / x86 / x86_64, or UNIVERSAL fallback)
     * matches this binary.
     */
    data class UpdateInfo(
        val status: ApplicationStatus,
        val url: String,
    )

    /**
     * Outcome of [refresh]: the outcome `updateState` returned, plus any
     * [UpdateInfo] the newly-loaded gateway advertised.
     */
    data class RefreshResult(
        val outcome: SessionRepository.Outcome,
        val update: UpdateInfo?,
    )

    /**
     * Pick the most relevant update variant the install should fetch and
     * return it when its version code is strictly newer than our own.
     *
     *  1. Normalise [System.getProperty]("os.arch") to one of the four ABI buckets.
     *  2. Walk [ApplicationStatus.elements]:
     *       * `type == "UNIVERSAL"` always qualifies as a fallback.
     *       * Otherwise look for a [ApplicationStatusElement.filters]
     *         entry whose value matches our ABI.
     *  3. Prefer the matching element; fall back to the UNIVERSAL one;
     *     bail with null if neither exists or the version code isn't
     *     bumped.
     */
    fun findUpdate(statusList: List<ApplicationStatus>): UpdateInfo? {
        val abi = when (System.getProperty("os.arch")) {
            "armv7l" -> "armeabi-v7a"
            "x86_64" -> "x86_64"
            "i686"   -> "x86"
            else     -> "arm64-v8a"
        }
        val status = statusList.firstOrNull { it.pkg == "com.alsanex.mtvpn" } ?: return null
        val elements = status.elements ?: return null
        var specific: ApplicationStatusElement? = null
        var universal: ApplicationStatusElement? = null
        for (element in elements) {
            when (element.type ?: "") {
                "UNIVERSAL" -> universal = element
                else -> {
                    val filters = element.filters ?: continue
                    for (filter in filters) {
                        if (filter.value == abi) {
                            specific = element
                        }
                    }
                }
            }
        }
        val element = specific ?: universal ?: return null
        // 42610025 is the installed build's version code.
        if ((element.versionCode ?: 0) > 42610025) {
            val url = (status.baseUrl ?: "") + (element.outputFile ?: "")
            return UpdateInfo(status, url)
        }
        return null
    }

    /**
     * Fetch the gateway list, pick the previously used gateway (or a random
     * one), publish it to [state], apply its config, download its assets
     * and finally update the session state.
     */
    suspend fun refresh(state: AppStateHolder): RefreshResult {
        val gateways = networkRepository.pingUrlInternal(
            target = GATEWAY_LIST_URL,
            checkNetwork = false,
        )
        if (gateways.isNullOrEmpty()) {
            return RefreshResult(SessionRepository.Outcome.Failed, null)
        }

        val cached: Gateway? = fileData.getGateway()
        val selectedGateway = cached?.dest
            ?.takeIf { it.isNotBlank() }
            ?.let { dest -> gateways.firstOrNull { it.dest == dest } }
            ?: gateways[gateways.indices.random()]
        fileData.saveGateway(selectedGateway)
        withContext(Dispatchers.Main) {
            state.gateway.value = selectedGateway
            state.gateways.value = gateways
        }

        var detectedUpdate: UpdateInfo? = null
        networkRepository.pingGateway(
            gateway = selectedGateway,
            checkNetwork = false,
        )?.let { config ->
            detectedUpdate = applyConfig(config, selectedGateway.locale)
            downloadAssets(config.assets)
        }

        val outcome = sessionRepository.updateState(state, onInit = true)
        return RefreshResult(
            outcome = outcome,
            update = detectedUpdate,
        )
    }

    /**
     * Persist the gateway's [AppConfig] into their respective caches.
     * Returns an [UpdateInfo] if [AppConfig.status] advertises a newer
     * self-build for this device, or null otherwise.
     */
    fun applyConfig(config: AppConfig, locale: String?): UpdateInfo? {
        writeRouteJson(config.routingJson)
        saveRoutingPolicy(config.appRoutingPolicy)
        config.pingTarget?.let { savePingTarget(it) }

        val assetNames = config.assets?.mapNotNull { it.name } ?: emptyList()
        clearIfLocaleChanged(locale, assetNames)

        return config.status?.let { findUpdate(listOf(it)) }
    }

    /**
     * Cache the gateway-supplied ping target. If the target carries a
     * blank URL, the previously-stored target is preserved.
     */
    fun savePingTarget(target: PingTarget) {
        val newUrl = target.url?.trim().orEmpty()
        if (newUrl.isEmpty()) {
            Log.i(TAG, "PingTarget missing in app config; keeping previous/default")
            return
        }
        preferences.setPingTarget(target)
        Log.i(TAG, "PingTarget saved: $newUrl")
    }

    /**
     * Drop the served `route.json` to disk. Returns an error message
     * if the write fails; `null` on success or when there is nothing to write.
     */
    fun writeRouteJson(json: String?): String? {
        if (json.isNullOrBlank()) return null
        val routeFile = File(appContext.filesDir, "route.json")
        return try {
            if (routeFile.exists()) {
                android.system.Os.remove(routeFile.absolutePath)
            }
            routeFile.writeText(json)
            null
        } catch (e: Exception) {
            e.printStackTrace()
            e.message
        }
    }

    /**
     * Persist the gateway-supplied [RoutingPolicy] into
     * [RoutingPolicyLoader]. When [policy] is null we save an empty list.
     */
    fun saveRoutingPolicy(policy: RoutingPolicy?) {
        RoutingPolicyLoader(appContext).save(
            apps = if (policy != null) listOf(policy) else emptyList(),
        )
    }

    /**
     * `filesDir/<name>` for plain assets and `filesDir/<name>.zip` for
     * assets that ship as zip archives.
     */
    fun getAssetFile(asset: Asset): File {
        val name = asset.name ?: ""
        return if (asset.isZip()) {
            File(appContext.filesDir, "$name.zip")
        } else {
            File(appContext.filesDir, name)
        }
    }

    /** True when an asset is missing on disk OR its cached version is older than the gateway-supplied one. */
    fun needsUpdate(asset: Asset): Boolean {
        val name = asset.name ?: ""
        val localAsset = Asset.loadFromLocal(asset.name, preferences)
        val localFile = File(appContext.filesDir, name)
        val zipFile = getAssetFile(asset)
        return (localAsset?.version ?: 0) < (asset.version ?: 1) ||
            (if (asset.isZip()) !localFile.exists() else !zipFile.exists())
    }

    /** Download a batch asset list concurrently and wait for all of them to finish. */
    suspend fun downloadAssets(assets: List<Asset>?) {
        if (assets.isNullOrEmpty()) return
        withContext(Dispatchers.IO) {
            coroutineScope {
                assets.map { asset ->
                    async {
                        downloadAsset(asset) {}
                    }
                }.awaitAll()
            }
        }
    }

    /**
     * Download `asset` to disk under [onProgress] and, for zip assets,
     * extract to `filesDir`. Returns true when a cached-or-fresh asset is
     * usable.
     */
    fun downloadAsset(asset: Asset, onProgress: (Int) -> Unit): Boolean {
        if (!needsUpdate(asset)) return true

        val name = asset.name ?: return false
        val file = File(appContext.filesDir, name)
        val zipFile = getAssetFile(asset)
        if (!isInsideFilesDir(file) || !isInsideFilesDir(zipFile)) {
            Log.e(TAG, "Asset name resolves outside filesDir: $name")
            return false
        }
        if (zipFile.exists()) {
            try {
                android.system.Os.remove(zipFile.absolutePath)
            } catch (_: Exception) {
            }
        }
        var writeSucceeded = false
        val downloader = AssetDownloader(appContext)

        downloader.download(
            progressCallback = { progress -> onProgress(progress) },
            successCallback = {
                if (asset.isZip()) {
                    try {
                        if (file.exists()) FileUtils.delete(file)
                        ZipUtils.unzip(zipFile, file)
                        zipFile.delete()
                    } catch (e: Exception) {
                        FileUtils.delete(file)
                        Log.e(TAG, "Zip extraction failed for $name", e)
                        return@download
                    }
                }
                asset.saveToLocal(preferences)
                writeSucceeded = true
            },
            url = asset.link ?: "",
            file = zipFile.absolutePath,
        )

        return writeSucceeded || !needsUpdate(asset)
    }

    /** True when [file] resolves to a location strictly below `filesDir`. */
    private fun isInsideFilesDir(file: File): Boolean {
        return try {
            val base = appContext.filesDir.canonicalFile
            val target = file.canonicalFile
            target != base && target.toPath().startsWith(base.toPath())
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Wipe the on-disk asset cache when the incoming gateway [locale]
     * differs from the locale we last cached assets under. A null /
     * blank [locale] skips the check.
     *
     * [knownAssetNames] is the list of asset names returned by the
     * current gateway config and is handed to [Preferences.clearAssets].
     */
    fun clearIfLocaleChanged(locale: String?, knownAssetNames: Collection<String>) {
        val incoming = locale?.trim()?.lowercase().orEmpty()
        if (incoming.isEmpty()) return
        val cached = preferences.getLocale()?.trim()?.lowercase().orEmpty()
        if (cached == incoming) return
        Log.i(TAG, "Gateway locale changed ($cached → $incoming); clearing downloaded assets")
        preferences.clearAssets(appContext.filesDir, knownAssetNames)
        preferences.setLocale(incoming)
    }

    /**
     * True when the session is logged in, servers are cached, the route
     * file is present and every asset stored in [Preferences.getAssets]
     * is on disk.
     */
    fun isCacheComplete(): Boolean {
        if (!sessionRepository.isLoggedIn()) return false
        if (fileData.getServers().isNullOrEmpty()) return false

        if (!File(appContext.filesDir, "route.json").exists()) return false

        return preferences.getAssets().all { asset ->
            val name = asset.name?.trim().orEmpty()
            name.isNotEmpty() && File(appContext.filesDir, name).exists()
        }
    }

    companion object {
        private const val TAG = "AppBootstrap"

        const val GATEWAY_LIST_URL = "https://config.example/gateways.json"
    }
}
