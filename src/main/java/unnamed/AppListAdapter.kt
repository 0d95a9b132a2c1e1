package unnamed

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.widget.CompoundButtonCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/** The per-app list: each app's icon and label with a check box; a change is handed to [onToggle]. */
class AppListAdapter(
    private val packageManager: PackageManager,
    private val color: Int,
    private val onToggle: (ApplicationInfo, Boolean) -> Unit
) : ListAdapter<AppEntry, AppListAdapter.Holder>(AppEntry.DIFF) {

    class Holder(val binding: ItemAppBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_app, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = getItem(position)
        val checkBox = holder.binding.checkBox
        holder.binding.icon.setImageDrawable(entry.appInfo.loadIcon(packageManager))
        holder.binding.title.text = entry.appInfo.loadLabel(packageManager)
        // A reused row must not report the state it is given as a change.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = entry.selected
        CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(color))
        checkBox.setOnCheckedChangeListener { _, checked -> onToggle(entry.appInfo, checked) }
        holder.binding.root.setOnClickListener { checkBox.toggle() }
    }
}
