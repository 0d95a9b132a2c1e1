/*
 * Lists inbox messages in a RecyclerView. setItems swaps the whole list and redraws it, and each
 * holder is built with the stored language and a tap callback. Binding passes the holder a copy of
 * the message whose banner is either an absolute address or null.
 */
package unnamed

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.models.Message
import com.alsanex.mtvpn.models.MessageButton
import com.bumptech.glide.RequestManager

/**
 * The inbox rows (MessageViewHolder) in the stored language. Banner paths are resolved against
 * [baseUrl]; a button tap hands its message and button to [onButton].
 */
class MessagesAdapter(
    private val requestManager: RequestManager,
    private val baseUrl: String,
    private val palette: ColorProfileStore,
    private val onButton: (Message?, MessageButton?) -> Unit
) : RecyclerView.Adapter<MessageViewHolder>() {

    private var items: List<Message> = emptyList()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(messages: List<Message>) {
        items = messages
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // Declared before construction so the tap lambda can read the holder's position at tap
        // time; getOrNull gives a null message when that position is -1 or past the end.
        lateinit var holder: MessageViewHolder
        // The language is read once per holder, so a changed language shows only in holders
        // created afterwards.
        holder = MessageViewHolder(
            DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_message, parent, false),
            Preferences(parent.context).getLanguage(), palette, requestManager,
            { button -> onButton(items.getOrNull(holder.bindingAdapterPosition), button as MessageButton?) }
        )
        return holder
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = items[position]
        // Blank banners become null, and the rest go through MessagesApi.resolve, which joins a
        // relative path to baseUrl and keeps an absolute one; the copy leaves items unchanged.
        holder.bind(message.copy(banner = message.banner?.takeIf { it.isNotBlank() }?.let { MessagesApi.resolve(baseUrl, it) }))
    }
}
