package unnamed

import com.alsanex.mtvpn.models.Message

/** The messages list the inbox shows, and read marks in the shared state. */
object MessageSync {

    /** The server's messages plus the push inbox entries the server has not sent, newest first. */
    fun merge(server: List<Message>?, inbox: List<Message>): List<Message> {
        val serverIds = server.orEmpty().mapNotNull { it.id }.toSet()
        return (server.orEmpty() + inbox.filter { it.id !in serverIds }).sortedByDescending { it.date ?: 0L }
    }

    /** Marks [ids] read in the server messages and the push inbox of [state]. */
    fun markRead(state: AppStateHolder, ids: Collection<Int>) {
        listOf(state.messages, state.inboxMessages).forEach { list ->
            list.value = list.value?.map { if (it.id in ids) it.copy(read = true) else it }
        }
    }
}
