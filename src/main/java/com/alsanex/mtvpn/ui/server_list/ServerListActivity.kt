package com.alsanex.mtvpn.ui.server_list

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.alsanex.mtvpn.R
import com.alsanex.mtvpn.models.ExpandableItem
import com.alsanex.mtvpn.models.OperatorCategory
import com.alsanex.mtvpn.models.Server
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import unnamed.ActivityServerListBinding
import unnamed.BaseActivity
import unnamed.ColorProfileStore
import unnamed.ExpandableAdapter
import unnamed.ServerAdapter
import unnamed.ServerListViewModel
import unnamed.ServerPingTester
import unnamed.Strings

/**
 * Lists the servers of the app state, one accordion row per operator category (a server in none
 * of them under "Global"). Picking a server stores it as the selected server and starts the
 * `destination_intent` extra, or without one returns to the caller. A row's ping card tests its
 * servers. With the `disable_back` extra back does nothing: a server must be picked.
 */
class ServerListActivity : BaseActivity<ActivityServerListBinding, ServerListViewModel>(R.layout.activity_server_list) {
    override val viewModel: ServerListViewModel by viewModel()

    /** The shown categories (null = Global) with their servers, in the order of the rows. */
    private var groups: List<Pair<OperatorCategory?, List<Server>>> = emptyList()

    /** One ping test at a time: each stores its server's core commands (commands.dat) and runs them. */
    private val pingTest = Mutex()

    override fun onCreated(savedInstanceState: Bundle?) {
        val disableBack = intent.getBooleanExtra("disable_back", false)
        binding.titleText.setTextColor(themeManager.currentTheme.primaryColor)
        binding.backButton.visibility = if (disableBack) View.GONE else View.VISIBLE
        binding.backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(disableBack) {
            override fun handleOnBackPressed() {}
        })
        appState.servers.observe(this) { showServers() }
        appState.categories.observe(this) { showServers() }
    }

    private fun showServers() {
        val servers = appState.servers.value.orEmpty()
        val categories = appState.categories.value.orEmpty().sortedBy { it.sortOrder ?: 0 }
        val slugs = categories.map { it.slug }
        groups = (categories.map { category -> category to servers.filter { category.slug in it.categories.orEmpty() } } +
            listOf(null to servers.filter { server -> server.categories.orEmpty().none { it in slugs } }))
            .filter { it.second.isNotEmpty() }
        binding.countText.text = getString(Strings.x_servers, servers.size)

        val pings = viewModel.store.getServerPings()
        val selectedId = appState.selectedServer.value?.id
        val requestManager = Glide.with(this)
        binding.categoryList.removeAllViews()
        val adapter = ExpandableAdapter()
        adapter.setOnItemActionListener { item, list, card, _ ->
            @Suppress("UNCHECKED_CAST")
            testServers((item as ExpandableItem<Server>).items.orEmpty(), (list as RecyclerView).adapter as ServerAdapter, card as View)
        }
        adapter.submitList(groups.map { (category, list) -> categoryItem(category, list) }).buildItems(binding.categoryList) { list, items ->
            val category = groups.first { it.second === items }.first
            (list as RecyclerView).adapter = ServerAdapter(requestManager, items as List<Server>, pings.toMutableMap<Int?, Int>(), selectedId) { pick(it, category) }
        }
    }

    /** A category's accordion row, in the category's colour; Global in the default colour profile. */
    private fun categoryItem(category: OperatorCategory?, servers: List<Server>): ExpandableItem<*> {
        val color = category?.color.orEmpty()
        return ExpandableItem.Builder<Server>()
            .title(category?.localizedTitle(settings.getLanguage()) ?: getString(Strings.global))
            .iconUrl(category?.icon)
            .items(servers)
            .backgroundColorInt(ColorProfileStore.parseColor(color))
            .iconTintColor(ColorProfileStore.getContrastColor(color))
            .build()
    }

    private fun pick(server: Server, category: OperatorCategory?) {
        viewModel.store.saveServer(server)
        appState.selectedServer.value = server
        // The app's colours follow the category the server was picked from.
        themeManager.store.saveProfile(category?.slug.orEmpty(), category?.color.orEmpty())
        @Suppress("DEPRECATION")
        val destination = intent.getParcelableExtra<Intent>("destination_intent")
        if (destination != null) startActivity(destination) else setResult(RESULT_OK)
        finish()
    }

    /**
     * Pings [servers] and shows each result in [adapter]; ServerPingTester stores them (a server
     * whose ping is "fake" is measured directly and stored here). [card] is off while it runs.
     */
    private fun testServers(servers: List<Server>, adapter: ServerAdapter, card: View) {
        val (direct, throughCore) = servers.partition { it.ping == "fake" }
        direct.forEach { server ->
            val client = MutableLiveData<Long?>()
            client.observe(this) { ms ->
                val ping = ms?.toInt() ?: -1
                viewModel.store.putServerPing(server.id, ping)
                adapter.showPing(server.id, ping)
            }
            lifecycleScope.launch(Dispatchers.IO) { viewModel.networkRepository.measurePing(client) }
        }
        if (throughCore.isEmpty()) return
        card.isEnabled = false
        card.alpha = 0.5f
        lifecycleScope.launch {
            val slow = launch {
                delay(15_000)
                Toast.makeText(this@ServerListActivity, Strings.taking_so_long, Toast.LENGTH_SHORT).show()
            }
            val results = mutableListOf<Int>()
            pingTest.withLock {
                try {
                    withContext(Dispatchers.IO) {
                        ServerPingTester(applicationContext, viewModel.networkRepository).testServers(throughCore) { id, ping ->
                            results += ping
                            runOnUiThread { adapter.showPing(id, ping) }
                        }
                    }
                } finally {
                    // The test stored each server it started (server.dat): the selected one is stored again.
                    viewModel.store.saveServer(appState.selectedServer.value)
                }
            }
            slow.cancel()
            card.isEnabled = true
            card.alpha = 1f
            if (results.all { it < 0 }) {
                Toast.makeText(this@ServerListActivity, Strings.try_another_server, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
