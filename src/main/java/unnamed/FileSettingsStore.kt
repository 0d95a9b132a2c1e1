/*
 * Persists settings and cached data as one small file per value under the app's files directory,
 * reading or rewriting the whole file on every call with no in-memory cache. Simple values are
 * plain text or comma lists, and pairs and package lists are JSON arrays. Objects such as the
 * profile, gateway, servers and messages are Moshi JSON passed through CipherEnvelopeCodec:
 * sealLocalPayload on save, decryptAndParse on load. Every read turns any I/O exception into null,
 * so a missing file, an unreadable one and an empty one all yield the same default, and saving
 * null or, for most lists, an empty list writes an empty string that the getter treats as absent.
 * The companion locks serialize only the read-modify-write helpers for the inbox, read ids and
 * server pings.
 */
package unnamed

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.alsanex.mtvpn.models.Command
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.OperatorCategory
import com.alsanex.mtvpn.models.Server
import com.alsanex.mtvpn.models.User
import java.io.File

class FileSettingsStore(context: Context) {

    /**
     * Used only to reach filesDir; every path is rebuilt from it on each call.
     */
    private val context: Context

    /**
     * Kept in the companion so that separate FileSettingsStore instances still exclude each other
     * in the locked methods.
     */
    companion object {
        private val pingsLock = Any()
        private val readLock = Any()
        private val inboxLock = Any()
    }

    init {
        this.context = context
    }

    // Names callers use for the members below; the JVM names keep them apart from the getters.
    @get:JvmName("profile") val profile: User? get() = getProfile()
    /**
     * Both directions hit disk each time; assigning null clears profile.dat.
     */
    var user: User? get() = getProfile(); set(value) = saveProfile(value)
    /**
     * Each access rereads gateway.dat and, through getGateway, also pushes the parsed result to
     * GatewayHolder.
     */
    @get:JvmName("gateway") val gateway: Gateway? get() = getGateway()
    @get:JvmName("inbox") val inbox: List<Message> get() = getInbox()
    @get:JvmName("statusNotifications") val statusNotifications: List<Message> get() = getStatusNotifications()
    @get:JvmName("lowMemoryStatus") val lowMemoryStatus: String get() = getLowMemoryStatus()
    @get:JvmName("mtu") val mtu: Int get() = getMtu()
    @get:JvmName("servicePort") val servicePort: Int get() = getServicePort()
    @get:JvmName("perAppList") val perAppList: Set<String?> get() = getPerAppList()
    /**
     * Calling isPerAppExclude() with parentheses resolves to the function below, because a Boolean
     * property cannot be invoked.
     */
    @get:JvmName("perAppExclude") val isPerAppExclude: Boolean get() = isPerAppExclude()
    @get:JvmName("blockAds") val isBlockAds: Boolean get() = isBlockAds()
    @get:JvmName("vpnOrder") val vpnOrder: String get() = getVpnOrder()
    /**
     * No JvmName is needed here, since the getter compiles to getWifiEntry, which does not collide
     * with getHotspot.
     */
    val wifiEntry: Pair<String?, String?> get() = getHotspot()
    fun selectedServer(): Server? = getServer()
    fun saveSelectedServer(server: Server?) = saveServer(server)
    fun saveServersTimestamp(time: Long) = saveSessionSync(time)
    fun setProxyPorts(ports: Pair<Int, Int>) = saveProxyPorts(ports)

    /**
     * A stored message with the same non-zero id is removed and the new one appended at the end,
     * so a resent message moves to the newest position.
     */
    fun addInboxMessage(message: Message) {
        synchronized(inboxLock) {
            val messageId = message.id
            val currentList = getInbox().toMutableList()
            // A null or 0 id skips the dedup step, so such messages can be stored many times.
            if (messageId != null && messageId != 0) {
                currentList.removeAll { it.id == messageId }
            }
            // With 50 stored and a new id, the list grows to 51 and takeLast drops index 0, the
            // oldest entry.
            currentList.add(message)
            // Only the 50 most recent messages are kept
            saveInbox(currentList.takeLast(50))
        }
    }

    /**
     * Zero and negative ids are dropped before the lock is taken, so an input with no positive id
     * writes nothing.
     */
    fun addLocalReadMessages(ids: Collection<Int>) {
        val normalized = ids.filter { it > 0 }
        if (normalized.isEmpty()) return
        synchronized(readLock) {
            // Set union removes duplicates: stored {1, 2} plus [2, 5] saves 1, 2 and 5.
            saveLocalReadMessages(getLocalReadMessages() + normalized)
        }
    }

    /**
     * The key must match putAlertShowTime's format, the account code, a dash, then the id, e.g.
     * "abc-7".
     */
    fun getAlertShowTime(accountCode: String, notifId: Int): Long? {
        return getAlertShowTimes()["$accountCode-$notifId"]
    }

    /**
     * Splits at the first colon only, so an account code containing ':' or ',' does not
     * round-trip, and a repeated key keeps its last time through toMap.
     */
    fun getAlertShowTimes(): Map<String, Long> {
        val file = File(context.filesDir.toString() + "/alert_show_times.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return emptyMap()
        // Entries are stored as "key:time" separated by commas
        return raw.split(",").mapNotNull { entry ->
            val separator = entry.indexOf(':')
            // Requiring separator > 0 also drops entries that start with a colon, which would have
            // an empty key.
            if (separator > 0) {
                val key = entry.substring(0, separator)
                val time = entry.substring(separator + 1).toLongOrNull()
                // "abc-7:12345" becomes "abc-7" to 12345, while "abc-7:x" is dropped.
                if (time != null) key to time else null
            } else null
        }.toMap()
    }

    /**
     * Returns null when nothing is stored; otherwise the decryptAndParse result is returned
     * unchanged.
     */
    fun getCategories(): List<OperatorCategory?>? {
        val file = File(context.filesDir.toString() + "/categories.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return null
        val envelopeStore = CipherEnvelopeCodec(context)
        // Moshi needs the parameterized List<OperatorCategory> type to choose the element adapter
        // at runtime.
        val type = Types.newParameterizedType(MutableList::class.java, OperatorCategory::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<MutableList<OperatorCategory?>?>(type)
        return envelopeStore.decryptAndParse<MutableList<OperatorCategory?>?>(encrypted, adapter)
    }

    /**
     * Unlike getCategories, an empty list can come back here, because saveCommands seals []
     * instead of clearing the file.
     */
    fun getCommands(): MutableList<Command?>? {
        val file = File(context.filesDir.toString() + "/commands.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return null
        val envelopeStore = CipherEnvelopeCodec(context)
        val type = Types.newParameterizedType(MutableList::class.java, Command::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<MutableList<Command?>?>(type)
        return envelopeStore.decryptAndParse<MutableList<Command?>?>(encrypted, adapter)
    }

    /**
     * -1 means nothing stored; any other text must parse as an Int, otherwise toInt throws
     * NumberFormatException to the caller.
     */
    fun getDarkTheme(): Int {
        val file = File(context.filesDir.toString() + "/dark_theme.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return -1
        return raw.toInt()
    }

    /**
     * Whenever the file holds data, the parsed gateway, even a null result, is handed to
     * GatewayHolder.update, just as saveGateway does, so both paths keep it in step with the file.
     */
    fun getGateway(): Gateway? {
        val file = File(context.filesDir.toString() + "/gateway.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return null
        val envelopeStore = CipherEnvelopeCodec(context)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Gateway::class.java)
        val gateway = envelopeStore.decryptAndParse<Gateway?>(encrypted, adapter)
        GatewayHolder.update(gateway)
        return gateway
    }

    /**
     * Reads the JSON array written by saveHotspot, e.g. ["a","b"]; indexing expects at least two
     * elements, and a shorter array throws IndexOutOfBoundsException.
     */
    fun getHotspot(): Pair<String?, String?> {
        val file = File(context.filesDir.toString() + "/hotspot.dat")
        val raw = try { file.readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return Pair<String?, String?>(null, null)
        val type = Types.newParameterizedType(MutableList::class.java, String::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<MutableList<String?>?>(type)
        val parts = adapter.fromJson(raw)
        if (parts == null) return Pair<String?, String?>(null, null)
        return Pair(parts[0], parts[1])
    }

    /**
     * A null from decryptAndParse becomes an empty list, so callers, including the locked inbox
     * helpers, never see null.
     */
    fun getInbox(): List<Message> {
        val file = File(context.filesDir.toString() + "/fcm_inbox.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return emptyList()
        val envelopeStore = CipherEnvelopeCodec(context)
        val type = Types.newParameterizedType(MutableList::class.java, Message::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Message>?>(type)
        val list = envelopeStore.decryptAndParse<List<Message>?>(encrypted, adapter)
        return if (list == null) emptyList() else list
    }

    /**
     * Returns the stored text as is, or an empty string when absent.
     */
    fun getInterfaces(): String {
        val file = File(context.filesDir.toString() + "/interfaces.dat")
        val value = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (value.isNullOrEmpty()) return ""
        return value
    }

    /**
     * Only null is checked explicitly; an empty or non-numeric file falls through to toLongOrNull
     * and also yields 0.
     */
    fun getLastAppOpen(): Long {
        val file = File(context.filesDir.toString() + "/last_app_open.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw == null) return 0L
        return raw.toLongOrNull() ?: 0L
    }

    /**
     * Tolerates spaces and junk, so " 4, x,5,-1" yields {4, 5}.
     */
    fun getLocalReadMessages(): Set<Int> {
        val file = File(context.filesDir.toString() + "/local_read_messages.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return emptySet()
        // Ids are stored comma separated
        return raw.split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }.toSet()
    }

    fun getLowMemoryStatus(): String {
        val file = File(context.filesDir.toString() + "/lowMemoryStatus.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return ""
        return if (raw.isEmpty()) "normal" else raw
    }

    /**
     * Defaults to 1500 when nothing is stored; non-numeric text makes toInt throw.
     */
    fun getMtu(): Int {
        val file = File(context.filesDir.toString() + "/mtu.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return 1500
        return raw.toInt()
    }

    /**
     * The key must match putNotificationShowTime's "account-id" format.
     */
    fun getNotificationShowTime(accountCode: String, notifId: Int): Long? {
        return getNotificationShowTimes()["$accountCode-$notifId"]
    }

    /**
     * Parsing follows the same rules as getAlertShowTimes: the first colon splits key and time,
     * and bad entries are skipped.
     */
    fun getNotificationShowTimes(): Map<String, Long> {
        val file = File(context.filesDir.toString() + "/notification_show_times.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return emptyMap()
        // Entries are stored as "key:time" separated by commas
        return raw.split(",").mapNotNull { entry ->
            val separator = entry.indexOf(':')
            if (separator > 0) {
                val key = entry.substring(0, separator)
                val time = entry.substring(separator + 1).toLongOrNull()
                if (time != null) key to time else null
            } else null
        }.toMap()
    }

    /**
     * The JSON list becomes a set, so duplicate package names collapse, and a stored JSON null
     * yields an empty set.
     */
    fun getPerAppList(): Set<String?> {
        val file = File(context.filesDir.toString() + "/per_app_list.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return emptySet()
        val type = Types.newParameterizedType(MutableList::class.java, String::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<MutableList<String?>?>(type)
        val list = adapter.fromJson(raw)
        if (list == null) return emptySet<String>() else return list.toSet()
    }

    /**
     * -1 when nothing is stored; non-numeric text makes toInt throw.
     */
    fun getPing(): Int {
        val file = File(context.filesDir.toString() + "/ping.dat")
        val v = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (v.isNullOrEmpty()) return -1
        return v.toInt()
    }

    /**
     * Same envelope path as getServer, with no side effect, unlike getGateway.
     */
    fun getProfile(): User? {
        val file = File(context.filesDir.toString() + "/profile.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return null
        val envelopeStore = CipherEnvelopeCodec(context)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(User::class.java)
        return envelopeStore.decryptAndParse<User?>(encrypted, adapter)
    }

    /**
     * Each port falls back on its own, so [null,9000] gives (1080, 9000); fewer than two elements
     * throws.
     */
    fun getProxyPorts(): Pair<Int, Int> {
        val file = File(context.filesDir.toString() + "/proxy-ports.dat")
        val raw = try { file.readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return Pair(1080, 8080)
        val type = Types.newParameterizedType(MutableList::class.java, Int::class.javaObjectType)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<MutableList<Int?>?>(type)
        val ports = adapter.fromJson(raw)
        if (ports == null) return Pair(1080, 8080)
        return Pair(ports[0] ?: 1080, ports[1] ?: 8080)
    }

    fun getServer(): Server? {
        val file = File(context.filesDir.toString() + "/server.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return null
        val envelopeStore = CipherEnvelopeCodec(context)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Server::class.java)
        return envelopeStore.decryptAndParse<Server?>(encrypted, adapter)
    }

    /**
     * A null id returns null without reading the file; an id with no entry also gives null.
     */
    fun getServerPing(serverId: Int?): Int? {
        if (serverId == null) return null
        return getServerPings()[serverId]
    }

    /**
     * Each entry is split on every colon and only the first two parts are used, trimmed, so " 12 :
     * 80 " gives 12 to 80, "12" alone is skipped and "1:2:3" gives 1 to 2.
     */
    fun getServerPings(): Map<Int, Int> {
        val file = File(context.filesDir.toString() + "/server_pings.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split(",").mapNotNull { entry ->
            val parts = entry.split(":")
            val id = parts.getOrNull(0)?.trim()?.toIntOrNull()
            val ping = parts.getOrNull(1)?.trim()?.toIntOrNull()
            if (id == null || ping == null) return@mapNotNull null
            id to ping
        }.toMap()
    }

    /**
     * Null when absent; saveServers clears the file for an empty list, so a file it wrote never
     * parses to an empty list.
     */
    fun getServers(): MutableList<Server?>? {
        val file = File(context.filesDir.toString() + "/servers.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return null
        val envelopeStore = CipherEnvelopeCodec(context)
        val type = Types.newParameterizedType(MutableList::class.java, Server::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<MutableList<Server?>?>(type)
        return envelopeStore.decryptAndParse<MutableList<Server?>?>(encrypted, adapter)
    }

    /**
     * Defaults to 4456 when nothing is stored; non-numeric text makes toInt throw.
     */
    fun getServicePort(): Int {
        val file = File(context.filesDir.toString() + "/service.dat")
        val raw = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (raw.isNullOrEmpty()) return 4456
        return raw.toInt()
    }

    /**
     * Same as getInbox, with the elvis operator mapping a null parse result to an empty list.
     */
    fun getStatusNotifications(): List<Message> {
        val file = File(context.filesDir.toString() + "/status_notifications.dat")
        val encrypted = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (encrypted.isNullOrEmpty()) return emptyList()
        val envelopeStore = CipherEnvelopeCodec(context)
        val type = Types.newParameterizedType(MutableList::class.java, Message::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Message>?>(type)
        return envelopeStore.decryptAndParse<List<Message>?>(encrypted, adapter) ?: emptyList()
    }

    /**
     * Returns the stored text, or an empty string when absent.
     */
    fun getVpnOrder(): String {
        val file = File(context.filesDir.toString() + "/vpn_order.dat")
        val value = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        if (value.isNullOrEmpty()) return ""
        return if (value.isEmpty()) "normal" else value
    }

    /**
     * Defaults to true when the file is missing or empty; "0" or "2" gives false, and any
     * non-integer text throws.
     */
    fun isBlockAds(): Boolean {
        val file = File(context.filesDir.toString() + "/block_ads.dat")
        val v = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        return v == null || v.isEmpty() || v.toInt() == 1
    }

    fun isPerAppExclude(): Boolean {
        val file = File(context.filesDir.toString() + "/per_app_exclude.dat")
        val v = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        return v == null || v.isEmpty() || v.toInt() == 1
    }

    /**
     * Only the exact text "1" counts, so a missing file, "0" or "1" followed by a newline all give
     * false.
     */
    fun isVpnConnected(): Boolean {
        val file = File(context.filesDir.toString() + "/vpn_connected.dat")
        val v = try { File(file.toURI()).readText() } catch (e: Exception) { null }
        return v == "1"
    }

    /**
     * Id 0 is skipped, but negative ids still match here. Matching messages are replaced by copies
     * with read set and keep their order. The inbox is rewritten even if nothing matched.
     */
    fun markMessagesRead(ids: Collection<Int>) {
        // A HashSet keeps the contains check below constant time per message.
        val normalizedIds = ids
            .filter { it != 0 }
            .toHashSet()

        // Returning before the lock means an input of only zeros never rewrites the inbox.
        if (normalizedIds.isEmpty()) return

        synchronized(inboxLock) {
            saveInbox(getInbox().map { message ->
                val id = message.id
                if (id != null && normalizedIds.contains(id)) {
                    // copy keeps every other field of the message and changes only read.
                    message.copy(read = true)
                } else message
            })
        }
    }

    /**
     * Rewrites the whole file with the merged map; a later time replaces an earlier one under the
     * same key.
     */
    fun putAlertShowTime(accountCode: String, notifId: Int, time: Long) {
        val times = getAlertShowTimes().toMutableMap()
        times["$accountCode-$notifId"] = time
        saveAlertShowTimes(times)
    }

    fun putNotificationShowTime(accountCode: String, notifId: Int, time: Long) {
        val times = getNotificationShowTimes().toMutableMap()
        times["$accountCode-$notifId"] = time
        saveNotificationShowTimes(times)
    }

    /**
     * Null ids are ignored; the lock keeps two concurrent calls from both reading the old map,
     * where one write would lose the other's entry.
     */
    fun putServerPing(serverId: Int?, ping: Int) {
        if (serverId == null) return

        synchronized(pingsLock) {
            val pings = getServerPings().toMutableMap()
            pings[serverId] = ping
            saveServerPings(pings)
        }
    }

    /**
     * Null lists, null messages and ids of 0 or below are ignored, so a message without a positive
     * id is never removed here.
     */
    fun removeInboxMessages(notifications: List<Message?>?) {
        val idsToRemove = (notifications ?: emptyList())
            .mapNotNull { it?.id }
            .filter { it > 0 }
            .toHashSet()

        if (idsToRemove.isEmpty()) return

        synchronized(inboxLock) {
            val filtered = getInbox().filterNot { message ->
                val id = message.id ?: 0
                id > 0 && idsToRemove.contains(id)
            }
            // The inbox is read a second time only to compare sizes, and the file is rewritten
            // only when something was removed, e.g. 5 stored with 2 matches writes 3.
            if (filtered.size != getInbox().size) saveInbox(filtered)
        }
    }

    /**
     * Writes "key:time" pairs joined by commas, the format getAlertShowTimes parses; an empty map
     * writes an empty string.
     */
    fun saveAlertShowTimes(times: Map<String, Long>) {
        val file = File(context.filesDir.toString() + "/alert_show_times.dat")
        File(file.toURI()).writeText(times.entries.joinToString(",") { "${it.key}:${it.value}" })
    }

    /**
     * Both null and empty clear the file, so getCategories then returns null rather than an empty
     * list.
     */
    fun saveCategories(categories: List<OperatorCategory?>?) {
        val file = File(context.filesDir.toString() + "/categories.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (categories.isNullOrEmpty()) {
            File(file.toURI()).writeText("")
            return
        }
        val type = Types.newParameterizedType(MutableList::class.java, OperatorCategory::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<OperatorCategory?>>(type)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(categories)!!))
    }

    /**
     * Only null clears the file; an empty list is sealed as [] and reads back as an empty list.
     */
    fun saveCommands(commands: List<Command?>?) {
        val file = File(context.filesDir.toString() + "/commands.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (commands == null) {
            File(file.toURI()).writeText("")
            return
        }
        val type = Types.newParameterizedType(MutableList::class.java, Command::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Command?>>(type)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(commands)!!))
    }

    /**
     * Stored as plain integer text, the form getDarkTheme parses.
     */
    fun saveDarkTheme(mode: Int) {
        val file = File(context.filesDir.toString() + "/dark_theme.dat")
        File(file.toURI()).writeText(mode.toString())
    }

    /**
     * GatewayHolder.update runs last, after the write, so a failing write throws before the holder
     * changes.
     */
    fun saveGateway(gateway: Gateway?) {
        val file = File(context.filesDir.toString() + "/gateway.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (gateway == null) {
            File(file.toURI()).writeText("")
        } else {
            val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Gateway::class.java)
            File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(gateway)!!))
        }
        GatewayHolder.update(gateway)
    }

    /**
     * Null members of the pair are written as JSON null and read back as null by getHotspot.
     */
    fun saveHotspot(hotspot: Pair<String?, String?>) {
        val file = File(context.filesDir.toString() + "/hotspot.dat")
        val type = Types.newParameterizedType(MutableList::class.java, String::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<String?>>(type)
        file.writeText(adapter.toJson(listOf(hotspot.first, hotspot.second))!!)
    }

    /**
     * Takes no lock itself; the inbox helpers above call it inside inboxLock. An empty list clears
     * the file, which getInbox reads as an empty list.
     */
    fun saveInbox(notifications: List<Message>) {
        val file = File(context.filesDir.toString() + "/fcm_inbox.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (notifications.isEmpty()) {
            File(file.toURI()).writeText("")
            return
        }
        val type = Types.newParameterizedType(MutableList::class.java, Message::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Message>>(type)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(notifications)!!))
    }

    /**
     * Stored as decimal text for getLastAppOpen.
     */
    fun saveLastAppOpen(time: Long) {
        val file = File(context.filesDir.toString() + "/last_app_open.dat")
        File(file.toURI()).writeText(time.toString())
    }

    /**
     * Writes the positive ids comma-joined in the set's iteration order, e.g. {5, 0, 2} becomes
     * "5,2".
     */
    fun saveLocalReadMessages(ids: Set<Int>) {
        val file = File(context.filesDir.toString() + "/local_read_messages.dat")
        File(file.toURI()).writeText(
            ids.filter { it > 0 }.distinct().joinToString(",")
        )
    }

    fun saveLowMemoryStatus(status: String) {
        val file = File(context.filesDir.toString() + "/lowMemoryStatus.dat")
        File(file.toURI()).writeText(status)
    }

    /**
     * getMtu parses this with toInt, so it must stay plain integer text.
     */
    fun saveMtu(mtu: Int) {
        val file = File(context.filesDir.toString() + "/mtu.dat")
        File(file.toURI()).writeText(mtu.toString())
    }

    /**
     * Uses the same "key:time" comma format that getNotificationShowTimes parses.
     */
    fun saveNotificationShowTimes(times: Map<String, Long>) {
        val file = File(context.filesDir.toString() + "/notification_show_times.dat")
        File(file.toURI()).writeText(times.entries.joinToString(",") { "${it.key}:${it.value}" })
    }

    /**
     * The set's iteration order becomes the JSON array order; getPerAppList turns the array back
     * into a set.
     */
    fun savePerAppList(packages: Set<String?>) {
        val file = File(context.filesDir.toString() + "/per_app_list.dat")
        val type = Types.newParameterizedType(MutableList::class.java, String::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<String?>>(type)
        File(file.toURI()).writeText(adapter.toJson(packages.toList())!!)
    }

    fun savePing(ping: Int) {
        val file = File(context.filesDir.toString() + "/ping.dat")
        File(file.toURI()).writeText(ping.toString())
    }

    /**
     * Null clears the file, so getProfile and the user property then yield null.
     */
    fun saveProfile(profile: User?) {
        val file = File(context.filesDir.toString() + "/profile.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (profile == null) {
            File(file.toURI()).writeText("")
            return
        }
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(User::class.java)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(profile)!!))
    }

    /**
     * Written as a two-element JSON array, the shape getProxyPorts indexes.
     */
    fun saveProxyPorts(ports: Pair<Int, Int>) {
        val file = File(context.filesDir.toString() + "/proxy-ports.dat")
        val type = Types.newParameterizedType(MutableList::class.java, Int::class.javaObjectType)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Int>>(type)
        file.writeText(adapter.toJson(listOf(ports.first, ports.second))!!)
    }

    /**
     * Null clears the file, so getServer and selectedServer then return null.
     */
    fun saveServer(server: Server?) {
        val file = File(context.filesDir.toString() + "/server.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (server == null) {
            File(file.toURI()).writeText("")
            return
        }
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter(Server::class.java)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(server)!!))
    }

    /**
     * Writes "id:ping" pairs joined by commas, the format getServerPings splits.
     */
    fun saveServerPings(pings: Map<Int, Int>) {
        val file = File(context.filesDir.toString() + "/server_pings.dat")
        File(file.toURI()).writeText(
            pings.entries.joinToString(",") { "${it.key}:${it.value}" })
    }

    /**
     * Null or empty clears the file.
     */
    fun saveServers(servers: List<Server?>?) {
        val file = File(context.filesDir.toString() + "/servers.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (servers.isNullOrEmpty()) {
            File(file.toURI()).writeText("")
            return
        }
        val type = Types.newParameterizedType(MutableList::class.java, Server::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Server?>>(type)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(servers)!!))
    }

    fun saveServicePort(port: Int) {
        val file = File(context.filesDir.toString() + "/service.dat")
        File(file.toURI()).writeText(port.toString())
    }

    /**
     * Also reached through saveServersTimestamp.
     */
    fun saveSessionSync(time: Long) {
        val file = File(context.filesDir.toString() + "/session_sync.dat")
        File(file.toURI()).writeText(time.toString())
    }

    /**
     * An empty list clears the file, which getStatusNotifications reads back as an empty list.
     */
    fun saveStatusNotifications(notifications: List<Message>) {
        val file = File(context.filesDir.toString() + "/status_notifications.dat")
        val envelopeStore = CipherEnvelopeCodec(context)
        if (notifications.isEmpty()) {
            File(file.toURI()).writeText("")
            return
        }
        val type = Types.newParameterizedType(MutableList::class.java, Message::class.java)
        val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build().adapter<List<Message>>(type)
        File(file.toURI()).writeText(envelopeStore.sealLocalPayload(adapter.toJson(notifications)!!))
    }

    fun saveVpnOrder(order: String) {
        val file = File(context.filesDir.toString() + "/vpn_order.dat")
        File(file.toURI()).writeText(order)
    }

    /**
     * Writes "1" or "0", both of which isBlockAds parses without error.
     */
    fun setBlockAds(value: Boolean) {
        val file = File(context.filesDir.toString() + "/block_ads.dat")
        File(file.toURI()).writeText(if (value) "1" else "0")
    }

    /**
     * Writes "1" or "0" for isPerAppExclude, where only "1" or an absent file means true.
     */
    fun setPerAppExclude(value: Boolean) {
        val file = File(context.filesDir.toString() + "/per_app_exclude.dat")
        File(file.toURI()).writeText(if (value) "1" else "0")
    }

    /**
     * isVpnConnected treats only the exact "1" as connected.
     */
    fun setVpnConnected(value: Boolean) {
        val file = File(context.filesDir.toString() + "/vpn_connected.dat")
        File(file.toURI()).writeText(if (value) "1" else "0")
    }
}
