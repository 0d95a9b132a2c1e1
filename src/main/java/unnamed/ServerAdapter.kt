package unnamed

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.models.Server
import com.bumptech.glide.RequestManager

/**
 * A category's servers (the sub list of its accordion row): each one's flag, name and last ping
 * ([pings], by server id; -1 = failed), the selected one in bold; a tap picks it.
 */
class ServerAdapter(
    private val requestManager: RequestManager,
    private val servers: List<Server>,
    private val pings: MutableMap<Int?, Int>,
    private val selectedId: Int?,
    private val onClick: (Server) -> Unit
) : RecyclerView.Adapter<ServerAdapter.Holder>() {

    class Holder(val binding: ItemServerSimpleBinding) : RecyclerView.ViewHolder(binding.root)

    override fun getItemCount() = servers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.item_server_simple, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val server = servers[position]
        val context = holder.binding.root.context
        requestManager.load(FlagUrls.forLocation(server.location)).into(holder.binding.imgFlag)
        holder.binding.tvName.text = server.name
        holder.binding.tvName.setTypeface(null, if (server.id == selectedId) Typeface.BOLD else Typeface.NORMAL)
        val ping = pings[server.id]
        holder.binding.tvPing.text = when {
            ping == null -> ""
            ping < 0 -> context.getString(Strings.server_ping_failed)
            else -> context.getString(Strings.server_ping_ms, ping)
        }
        holder.binding.root.setOnClickListener { onClick(server) }
    }

    /** Shows a ping result of one of the servers. */
    fun showPing(serverId: Int?, ping: Int) {
        pings[serverId] = ping
        val position = servers.indexOfFirst { it.id == serverId }
        if (position >= 0) notifyItemChanged(position)
    }
}
