/*
 * Shows Device items in item_device rows, with each device's name and date, and passes a tapped
 * row's device to onClick. DIFF matches rows by uid and compares contents with equals, so a
 * resubmitted list rebinds only the rows whose device changed.
 */
package unnamed

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.models.Device

/** The account's devices: each one's name and registration date; a tap hands the device to [onClick]. */
class DevicesAdapter(private val onClick: (Device?) -> Unit) : ListAdapter<Device, DevicesAdapter.Holder>(DIFF) {

    class Holder(val binding: ItemDeviceBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val device = getItem(position)
        holder.binding.deviceName.text = device.name
        holder.binding.deviceDate.text = device.date
        /**
         * Set on every bind because a holder moves between positions.
         */
        holder.binding.root.setOnClickListener { onClick(device) }
    }

    companion object {
        val DIFF = object : DiffUtil.ItemCallback<Device>() {
            // Two devices with the same uid count as one item. If the name or date changed under
            // the same uid, the row is rebound in place and not recreated.
            override fun areItemsTheSame(oldItem: Device, newItem: Device) = oldItem.uid == newItem.uid
            override fun areContentsTheSame(oldItem: Device, newItem: Device) = oldItem == newItem
        }
    }
}
