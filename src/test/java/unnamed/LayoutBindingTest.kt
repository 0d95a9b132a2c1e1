package unnamed

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.alsanex.mtvpn.DataBinderMapperImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Modifier

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutBindingTest {
    private fun inflater() = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.alsanex.mtvpn.R.style.AppTheme)
    )

    /** Inflates every layout the mapper holds and checks each bound view; returns the Impl names. */
    private fun bindAll(): List<String> {
        val inflater = inflater()
        val ids = DataBinderMapperImpl.layoutIds
        assertEquals(22, ids.size())
        return (0 until ids.size()).map { i ->
            val binding = LayoutBinding.inflate<LayoutBinding>(inflater, ids.keyAt(i), null, false)
            assertNotNull("layout #${ids.valueAt(i)}", binding)
            var type: Class<*> = binding.javaClass
            while (type != LayoutBinding::class.java) {
                type.declaredFields.filter { Modifier.isPublic(it.modifiers) && View::class.java.isAssignableFrom(it.type) }
                    .forEach { assertNotNull("${type.simpleName}.${it.name}", it.get(binding)) }
                type = type.superclass
            }
            binding.javaClass.simpleName
        }
    }

    @Test
    fun everyLayoutAndSw400dpVariantInflatesIntoItsBindingWithEachBoundView() {
        assertTrue(bindAll().none { it.endsWith("Sw400dpImpl") })

        // The other names the code uses reach the same bindings.
        val inflater = inflater()
        val netShare = LayoutBinding.inflate<ActivityNetShareBinding>(inflater, Layouts.activity_net_share, null, false)
        val card: CardView = netShare.root
        assertNotSame(netShare.getRoot(), card)
        val parent = FrameLayout(inflater.context)
        val drawer: SettingsPanelBinding = SettingsPanelBinding.inflate(inflater, parent, true)
        assertSame(parent.getChildAt(0), drawer.root)
        val accordion = ItemExpandableBinding.inflate(inflater, parent, true)
        assertSame(accordion.k(), parent.getChildAt(1))
        val permission: m4 = LayoutBinding.inflate(inflater, Layouts.activity_permission, null, false)
        assertNotNull(listOf(permission.O, permission.Q, permission.R, permission.T))
        val home: HomeBinding = LayoutBinding.inflate(inflater, Layouts.activity_home, null, false)
        assertSame(home.root, home.drawerLayout)
        val wifi: ActivityWifiSharingBinding =
            LayoutBinding.inflate(inflater, Layouts.activity_wifi_sharing, null, false)
        assertNotNull(wifi.shareCard)

        RuntimeEnvironment.setQualifiers("sw400dp")
        assertEquals(
            listOf("ActivityAppList", "ActivityNetShare", "ActivitySelectLang", "ActivityServerList",
                "ActivityWifiSharing", "DrawerMain").map { it + "BindingSw400dpImpl" },
            bindAll().filter { it.endsWith("Sw400dpImpl") }.sorted()
        )
    }
}
