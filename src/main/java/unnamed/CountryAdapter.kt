/*
 * Shows each entry in an item_app row. It loads the flag from FlagUrls into the icon through the
 * given Glide RequestManager, writes the country's name, and sets the check box from the entry's
 * selected flag. The check box only displays state and is tinted with [color]. A tap on the row
 * hands that entry's country to onClick. AppEntry.DIFF decides which rows rebind when a new list
 * is submitted.
 */
package unnamed

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.CompoundButtonCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.models.Country
import com.bumptech.glide.RequestManager

/** The language list: each country's flag and the language's name, the stored one checked; a tap picks it. */
class CountryAdapter(
    private val requestManager: RequestManager,
    private val color: Int,
    private val onClick: (Country?) -> Unit
) : ListAdapter<AppEntry, CountryAdapter.Holder>(AppEntry.DIFF) {

    class Holder(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val country = getItem(position).country
        /**
         * FlagUrls returns the same placeholder for every code, so each row shows the same image
         * whatever country.code holds.
         */
        requestManager.load(FlagUrls.forLocation(country.code)).into(holder.binding.icon)
        holder.binding.title.text = country.name
        holder.binding.checkBox.isChecked = getItem(position).selected
        /**
         * The box does not take the tap itself, so its checked state comes only from the entry's
         * selected flag at bind time.
         */
        holder.binding.checkBox.isClickable = false
        CompoundButtonCompat.setButtonTintList(holder.binding.checkBox, ColorStateList.valueOf(color))
        /**
         * Holders are reused, so the listener is set again on every bind. That way it captures
         * this position's country.
         */
        holder.binding.root.setOnClickListener { onClick(country) }
    }
}
