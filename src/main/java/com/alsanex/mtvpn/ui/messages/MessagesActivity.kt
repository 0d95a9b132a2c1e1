/*
 * Shows the message inbox screen. Messages held in app state are merged with the locally stored
 * inbox and rendered through an adapter, and message buttons open links or make internal requests.
 * On creation the screen fills the list, starts a background fetch from the gateway, and marks
 * listed messages with nonzero ids as read in app state, in the file store and remotely. A
 * successful fetch posts the new list to app state, whose observer refreshes the adapter, and read
 * marking then runs again on the main thread.
 */
package com.alsanex.mtvpn.ui.messages

import android.os.Bundle
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.MTResponseBody
import com.bumptech.glide.Glide
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.MessageButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ActivityMessagesBinding
import unnamed.BaseActivity
import unnamed.FileSettingsStore
import unnamed.LinkOpener
import unnamed.MessageSync
import unnamed.MessagesAdapter
import unnamed.MessagesApi

class MessagesActivity : BaseActivity<ActivityMessagesBinding, MessagesApi>(R.layout.activity_messages) {

    /**
     * Receives the results of "get-internal" button requests; its only observer logs each value.
     */
    private val initResponse = MutableLiveData<MTResponseBody<*>?>()

    override fun onCreated(savedInstanceState: Bundle?) {
        // --- Header color ---
        val palette = appState.palette()
        binding.headerIcon.setColorFilter(palette.color)

        // --- Adapter ---
        val adapter = MessagesAdapter(
            Glide.with(this),
            viewModel.baseUrl(),
            appState.palette(),
            { m, b -> this.handleButton(m, b) }
        )

        binding.messageList.adapter = adapter

        // The emitted list is ignored and getMessages is called again, so every refresh also
        // merges in the local inbox.
        appState.messages().observe(
            this,
            { list: List<Message>? ->
                adapter.setItems(getMessages().toList())
            }
        )
        // Fills the list from the current merged state right away, before the fetch below
        // completes.
        adapter.setItems(getMessages().toList())
        loadMessages()
        sendSelectedIds()
        initResponse.observe(this, { it -> Log.w("TAG", "init: $it") })


        binding.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun handleButton(m: Message?, b: MessageButton?) {
        val type = b?.type
        val content = b?.content
        // Buttons without a type are ignored, and a type not matched below does nothing.
        if (b == null || type == null) return

        when (type) {
            "url" -> {
                if (content != null) {

                    LinkOpener(content, this)
                }
            }

            "get-internal" -> {
                if (content != null) {
                    // expand the {un} and {message-id} placeholders
                    val path = expandPlaceholders(content, m)
                    viewModel.requestInternal(path, initResponse)
                }
            }

            "field-url" -> {
                if (content != null) {
                    val path = expandPlaceholders(content, m)
                    LinkOpener(path, this)
                }

            }
        }
    }

    /**
     * With user code "ab" and message id 7, "/m/{un}/{message-id}" becomes "/m/ab/7"; a missing
     * user code gives an empty segment, and a null message or id gives "null".
     */
    fun expandPlaceholders(raw: String, m: Message?): String {
        val un = appState.user().value?.code.orEmpty()
        val mid = m?.id.toString()
        return raw
            .replace("{un}", un)
            .replace("{message-id}", mid)
    }


    fun getMessages(): List<Message> {
        val messages = appState.messages().value
        val inbox = FileSettingsStore(this).inbox

        return MessageSync.merge(messages, inbox)

    }

    fun loadMessages() {
        val store = FileSettingsStore(this)

        // Live app state is preferred and stored values are the fallback; if either the dest or
        // the code is missing in both, no fetch is made.
        val dest = appState.gateway().value?.dest ?: (store.gateway?.dest ?: return)
        val code = appState.user().value?.code ?: (store.profile?.code ?: return)
        // A null inbox or any exception leaves the shown list unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val inbox = viewModel.fetchMessages(dest, code)
                if (inbox != null) {
                    appState.messages().postValue(inbox)
                    // Marks the newly fetched messages as read too, switching back to the main
                    // thread first.
                    withContext(Dispatchers.Main) { sendSelectedIds() }
                }

            } catch (e: Exception) {
                // sync failures are ignored
            }
        }

    }

    fun sendSelectedIds() {
        // collect IDs from the list, then drop zero ids
        val iDs = getMessages().mapNotNull { it.id }
        val selectedIds = iDs.filter { it != 0 }
        if (selectedIds.isEmpty()) return


        MessageSync.markRead(
            appState,
            selectedIds
        )

        // Persist locally
        val store = FileSettingsStore(this)
        store.markMessagesRead(selectedIds)


        // Same fallback as in loadMessages; if it returns here, local marking has already happened
        // but nothing is reported.
        val dest = appState.gateway().value?.dest ?: (store.gateway?.dest ?: return)
        val code = appState.user().value?.code ?: (store.profile?.code ?: return)


        // Background I/O; only positive ids are reported
        CoroutineScope(Dispatchers.IO).launch {
            viewModel.reportRead(dest, code, selectedIds.filter { it > 0 })
        }


    }

    override val viewModel: MessagesApi by viewModel()


}
