/*
 * Shows a message's buttons as a RecyclerView list, styled with the colour profile and titled for
 * the given locale, and reports taps. ListAdapter diffs each submitted list with DIFF, and each
 * row inflates one item_message_button. Binding a row sets its title, tint, text colour and click
 * handler.
 */
package unnamed

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.models.MessageButton

/** A message's buttons in the colour profile's colours, titled in [locale]; a tap hands the button to [onButtonClicked]. */
class MessageButtonAdapter(
    private val colorProfile: ColorProfileStore,
    private val locale: String,
    private val onButtonClicked: (Any?) -> Unit
) : ListAdapter<MessageButton, MessageButtonAdapter.Holder>(DIFF) {

    class Holder(val binding: ItemMessageButtonBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_message_button, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val button = getItem(position)
        holder.binding.button.text = button.localizedTitle(locale)
        /**
         * The colours are read from the profile on every bind, so a rebound row picks up a changed
         * profile.
         */
        ViewCompat.setBackgroundTintList(holder.binding.button, ColorStateList.valueOf(colorProfile.getColor()))
        holder.binding.button.setTextColor(colorProfile.getContrastColor())
        /**
         * The listener captures this row's button rather than its position, so a tap reports the
         * item bound last.
         */
        holder.binding.button.setOnClickListener { onButtonClicked.invoke(button) }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<MessageButton>() {
            // Both checks use equals, so an edited button counts as removed and inserted rather
            // than changed.
            override fun areItemsTheSame(old: MessageButton, new: MessageButton) = old == new
            override fun areContentsTheSame(old: MessageButton, new: MessageButton) = old == new
        }
    }
}
