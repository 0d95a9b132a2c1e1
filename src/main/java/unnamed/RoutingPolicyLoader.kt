package unnamed

import android.content.Context
import com.alsanex.mtvpn.models.RoutingPolicy
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File

/**
 * The gateway's app routing policies, kept in routing_policy.dat for the VPN's per-app rules.
 */
class RoutingPolicyLoader(private val context: Context) {

    private val adapter = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        .adapter<List<RoutingPolicy?>>(Types.newParameterizedType(List::class.java, RoutingPolicy::class.java))

    private val file get() = File(context.filesDir, "routing_policy.dat")

    fun save(apps: List<RoutingPolicy>) = file.writeText(adapter.toJson(apps))

    /** Null when nothing was saved or the file cannot be read. */
    fun load(): List<RoutingPolicy?>? = try {
        adapter.fromJson(file.readText())
    } catch (e: Exception) {
        null
    }
}
