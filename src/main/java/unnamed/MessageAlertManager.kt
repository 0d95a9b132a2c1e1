/*
 * Shows at most one alert dialog at a time for messages held in the shared state, picking which
 * alerts are due from their trigger event and repeat mode. Changes to messages or user feed
 * addPending, which keeps an ordered queue of candidate ids. checkPending takes ids from that
 * queue until one still passes shouldShow, and showAlert then builds and shows the dialog.
 * Dismissing it checks the queue again and reschedules a main-thread recheck for interval alerts.
 * Show times are stored per user code and id in the file store, while startup alerts are
 * remembered only in memory. Nothing runs until observe is called.
 */
package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.MessageButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MessageAlertManager(
    private val activity: Activity,
    private val lifecycleOwner: LifecycleOwner,
    private val sharedViewModel: AppStateHolder,
    private val networkRepository: NetworkRepository,
    private val locale: String
) {

    private var dialog: AlertDialog? = null
    /**
     * Set while a dialog is on screen so that checkPending shows nothing else, and cleared only by
     * the dismiss listener.
     */
    private var dialogShown = false
    private val fileStore = FileSettingsStore(activity)
    /**
     * Insertion order decides which queued alert appears first, and the set form keeps each id
     * queued once.
     */
    private val pendingIds = LinkedHashSet<Int>()
    /**
     * Holds only ids whose dialog is currently open, because dismissal removes them, so it keeps a
     * visible alert from being queued again.
     */
    private val shownIds = HashSet<Int>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs the same add, check and reschedule sequence as the observers, so interval alerts
     * reappear without any new data arriving.
     */
    private val recheckRunnable = Runnable {
        val msgs = sharedViewModel.messages.value
        addPending(msgs)
        checkPending()
        scheduleRecheck(msgs)
    }
    /**
     * Computed once; a failed package lookup yields 0, and with 0 no new_installation alert can
     * pass shouldShow.
     */
    private val installTime: Long by lazy {
        try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).firstInstallTime
        } catch (e: Exception) { 0L }
    }
    companion object {
        /**
         * Shared by every instance for the life of the process, so a startup alert shows once per
         * process for each user code and id.
         */
        private val startupShown = HashSet<String>()
    }

    fun observe() {
        lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                handler.removeCallbacks(recheckRunnable)
            }
        })
        // The queue must be refreshed before checkPending reads it, and the recheck is scheduled
        // last from the same list.
        sharedViewModel.messages.observe(lifecycleOwner) { messages ->
            addPending(messages)
            checkPending()
            scheduleRecheck(messages)
        }
        // A user change alters the code that shouldShow and the stored show times depend on, so
        // the current messages are queued again.
        sharedViewModel.user.observe(lifecycleOwner) {
            val msgs = sharedViewModel.messages.value
            addPending(msgs)
            checkPending()
            scheduleRecheck(msgs)
        }
    }

    private fun currentUserCode(): String? =
        sharedViewModel.user.value?.code ?: fileStore.getProfile()?.code

    private fun addPending(messages: List<Message?>?) {
        // Candidates are rebuilt from the full list each time, and ids lacking a number are
        // dropped.
        val candidates = messages.orEmpty().filterNotNull().filter { shouldShow(it) }.mapNotNull { it.id }.toHashSet()
        // Queued ids that no longer qualify are removed, so the queue follows the latest list
        // rather than growing.
        pendingIds.removeAll { it !in candidates }
        pendingIds.addAll(candidates.filter { it !in shownIds })
    }

    private fun shouldShow(message: Message): Boolean {
        val id = message.id ?: return false
        if (!message.isAlert()) return false
        if (id in shownIds) return false
        if (!message.isDue()) return false
        // Without a user code, from live state or the stored profile, no alert qualifies.
        val code = currentUserCode() ?: return false
        val shownKey = "$code-$id"
        val trigger = message.triggerEvent ?: "immediate"
        if (trigger == "new_installation") {
            if (installTime > 0L) {
                // A missing date counts as Long.MAX_VALUE, which is never at or before the install
                // time, so such a message never shows.
                val msgTime = message.date ?: Long.MAX_VALUE
                if (msgTime <= installTime) {
                    // Only the first display counts, because recordShown stores a show time for
                    // this trigger.
                    if (fileStore.getAlertShowTime(code, id) == null) return true
                }
            }
            return false
        }
        if (trigger == "first_login") return message.isUnread()
        val repeatMode = message.repeatMode ?: "once"
        if (repeatMode == "startup") return shownKey !in startupShown
        if (repeatMode == "interval") {
            val intervalMs = message.repeatInterval ?: 0L
            // Intervals shorter than one hour never show. For example, with 7200000 ms last shown
            // 3 hours ago, 10800000 ≥ 7200000 returns true.
            if (intervalMs < 3600000L) return false
            val lastShown = fileStore.getAlertShowTime(code, id) ?: return true
            return System.currentTimeMillis() - lastShown >= intervalMs
        }
        // The default "once" mode depends on read state, which showAlert clears by marking the
        // message read.
        return message.isUnread()
    }

    /**
     * Only new_installation, startup and interval alerts leave a record here; others rely on being
     * marked read.
     */
    private fun recordShown(message: Message) {
        val id = message.id ?: return
        val code = currentUserCode() ?: return
        val shownKey = "$code-$id"
        val now = System.currentTimeMillis()
        val trigger = message.triggerEvent ?: "immediate"
        if (trigger == "new_installation") {
            fileStore.putAlertShowTime(code, id, now)
        } else if (message.repeatMode == "startup") {
            startupShown.add(shownKey)
        } else if (message.repeatMode == "interval") {
            fileStore.putAlertShowTime(code, id, now)
        }
    }

    private fun scheduleRecheck(messages: List<Message?>?) {
        handler.removeCallbacks(recheckRunnable)
        // Nothing is polled for a destroyed activity (its alert's dismiss comes after onDestroy).
        if (activity.isDestroyed) return
        val code = currentUserCode() ?: return
        val now = System.currentTimeMillis()
        // The filter mirrors the interval branch of shouldShow, so polling happens only for alerts
        // that can become due with time.
        val nextDelays = messages.orEmpty().filterNotNull()
            .filter { it.isAlert() && (it.triggerEvent ?: "immediate") == "immediate"
                    && it.repeatMode == "interval" && (it.repeatInterval ?: 0L) >= 3600000L }
            .mapNotNull { msg ->
                val id = msg.id ?: return@mapNotNull null
                val intervalMs = msg.repeatInterval ?: return@mapNotNull null
                val lastShown = fileStore.getAlertShowTime(code, id)
                // With a 3600000 ms interval last shown 3000000 ms ago, the delay is 600000 ms;
                // overdue or never-shown alerts retry after 1000 ms.
                if (lastShown != null) (intervalMs - (now - lastShown)).coerceAtLeast(1000L) else 1000L
            }
        // The earliest delay wins, and with no interval alerts no recheck is posted.
        nextDelays.minOrNull()?.let { handler.postDelayed(recheckRunnable, it) }
    }

    private fun showAlert(message: Message) {
        val id = message.id ?: return
        dialogShown = true
        shownIds.add(id)
        recordShown(message)
        // Read state is updated both in shared state and on the server.
        if (message.isUnread()) {
            MessageSync.markRead(sharedViewModel, listOf(id))
            markRead(listOf(id))
        }
        var title = message.localizedTitle(locale)
        if (title.isBlank()) title = activity.getString(Strings.note)
        val content = message.localizedContent(locale)
        val builder = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(content)
            .setCancelable(false)
        // Only url and field-url buttons are offered. The first becomes positive and the second
        // neutral, with Close moved to negative.
        val buttons = (message.buttons ?: emptyList()).filter { it.type == "url" || it.type == "field-url" }
        if (buttons.isEmpty()) {
            builder.setPositiveButton(Strings.close) { d, _ -> d.dismiss() }
        } else {
            builder.setNegativeButton(Strings.close) { d, _ -> d.dismiss() }
            val btn1 = buttons[0]
            builder.setPositiveButton(buttonTitle(btn1)) { d, _ ->
                openButton(btn1, message)
                d.dismiss()
            }
            if (buttons.size > 1) {
                val btn2 = buttons[1]
                builder.setNeutralButton(buttonTitle(btn2)) { d, _ ->
                    openButton(btn2, message)
                    d.dismiss()
                }
            }
            if (buttons.size > 2) {
                // Dialogs hold at most three buttons, so titles beyond the second are listed in
                // the message text.
                val more = buttons.drop(2).joinToString("\n") { buttonTitle(it) }
                val updatedContent = buildString {
                    append(content)
                    if (!content.isBlank()) append("\n\n")
                    append(activity.getString(Strings.alert_more_actions_in_messages))
                    append("\n")
                    append(more)
                }
                builder.setMessage(updatedContent)
            }
        }
        val alert = builder.create()
        dialog = alert
        val app = activity.application
        // Either the destroy callback or the dismiss listener may unregister first, and this flag
        // keeps that to a single call.
        var registered = true
        val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(act: Activity) {
                if (act === activity) {
                    // Dismissing here also runs the dismiss listener, which resets state before
                    // the activity is gone.
                    if (alert.isShowing) alert.dismiss()
                    if (registered) {
                        registered = false
                        app.unregisterActivityLifecycleCallbacks(this)
                    }
                }
            }
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
        }
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
        // Clearing dialogShown before checkPending lets the next queued alert appear straight
        // after this one closes.
        alert.setOnDismissListener {
            dialog = null
            dialogShown = false
            shownIds.remove(id)
            if (registered) {
                registered = false
                app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            }
            checkPending()
            scheduleRecheck(sharedViewModel.messages.value)
        }
        alert.show()
    }

    private fun buttonTitle(btn: MessageButton): String =
        btn.localizedTitle(locale).let { if (it.isBlank()) activity.getString(Strings.open) else it }

    private fun openButton(btn: MessageButton, message: Message) {
        val raw = btn.content ?: return
        // Only field-url content has {un} and {message-id} replaced.
        val content = if (btn.type == "field-url") fillPlaceholders(raw, message) else raw
        LinkOpener(content, activity)
    }

    private fun markRead(ids: Collection<Int>) {
        // With no gateway in live or stored state, an empty destination is sent.
        val gw = sharedViewModel.gateway.value?.dest ?: fileStore.getGateway()?.dest.orEmpty()
        val code = sharedViewModel.user.value?.code ?: fileStore.getProfile()?.code ?: return
        // The submit runs in an unowned IO scope, and its result is not observed here.
        CoroutineScope(Dispatchers.IO).launch {
            networkRepository.submitIdsForCode(gw, code, ids)
        }
    }

    private fun fillPlaceholders(content: String, message: Message): String {
        // Unlike currentUserCode, this reads only live state and substitutes an empty string when
        // no user is set.
        val code = sharedViewModel.user.value?.code.orEmpty()
        return content
            .replace("{un}", code)
            .replace("{message-id}", message.id?.toString().orEmpty())
    }

    private fun checkPending() {
        // A dialog already open or a finishing activity defers the queue to the dismiss listener
        // or a later recheck.
        if (dialogShown || activity.isFinishing || activity.isDestroyed) return
        val messages = sharedViewModel.messages.value ?: return
        // Ids whose message vanished or no longer qualifies are discarded; after one alert is
        // shown, the rest stay queued.
        while (pendingIds.isNotEmpty()) {
            val nextId = pendingIds.first()
            pendingIds.remove(nextId)
            val message = messages.find { it?.id == nextId }
            if (message != null && shouldShow(message)) {
                showAlert(message)
                break
            }
        }
    }
}
