/*
 * Checks the generated data binding mapper. Every layout it knows inflates into a binding whose
 * public View fields are all set. Default qualifiers pick no sw400dp variant, and the sw400dp
 * qualifier picks exactly six. The plain Application in @Config keeps the app's own Application
 * out of these inflations. Several bindings are then inflated by their own types to check the
 * members code reaches through them.
 */
package unnamed

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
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
class ViewDataBindingTest {
    /**
     * Wrapped in AppTheme so the layouts' theme attributes resolve while they inflate.
     */
    private fun inflater() = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), com.alsanex.mtvpn.R.style.AppTheme)
    )

    /** Inflates every layout the mapper holds and checks each bound view; returns the Impl names. */
    private fun bindAll(): List<String> {
        val inflater = inflater()
        // layoutIds is a sparse array keyed by layout resource id; its values serve here only to
        // name a failing layout. 22 entries are expected.
        val ids = DataBinderMapperImpl.layoutIds
        assertEquals(22, ids.size())
        return (0 until ids.size()).map { i ->
            val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, ids.keyAt(i), null, false)
            assertNotNull("layout #${ids.valueAt(i)}", binding)
            // Walks from the concrete class up to, but not including, ViewDataBinding. Public View
            // fields declared at each level are checked, so views declared on the generated base
            // binding are covered too.
            var type: Class<*> = binding.javaClass
            while (type != ViewDataBinding::class.java) {
                type.declaredFields.filter { Modifier.isPublic(it.modifiers) && View::class.java.isAssignableFrom(it.type) }
                    .forEach { assertNotNull("${type.simpleName}.${it.name}", it.get(binding)) }
                type = type.superclass
            }
            // The concrete class name shows which configuration variant was inflated.
            binding.javaClass.simpleName
        }
    }

    @Test
    fun everyLayoutAndSw400dpVariantInflatesIntoItsBindingWithEachBoundView() {
        assertTrue(bindAll().none { it.endsWith("Sw400dpImpl") })

        // The bindings the code reaches by their own types and members.
        val inflater = inflater()
        val netShare = DataBindingUtil.inflate<ActivityNetShareBinding>(inflater, R.layout.activity_net_share, null, false)
        // root is a CardView and a different object from getRoot(), the view the library treats as
        // the layout's root.
        val card: CardView = netShare.root
        assertNotSame(netShare.getRoot(), card)
        val parent = FrameLayout(inflater.context)
        // Attached to parent, the drawer binding's root becomes its first child, and the accordion
        // that follows becomes the second.
        val drawer: DrawerMainBinding = DrawerMainBinding.inflate(inflater, parent, true)
        assertSame(parent.getChildAt(0), drawer.root)
        val accordion = ItemAccordionBinding.inflate(inflater, parent, true)
        assertSame(accordion.root, parent.getChildAt(1))
        val permission: ActivityPermissionBinding = DataBindingUtil.inflate(inflater, R.layout.activity_permission, null, false)
        assertNotNull(listOf(permission.nextButton, permission.permissionImage, permission.contentLayout, permission.hintText))
        val home: ActivityHomeBinding = DataBindingUtil.inflate(inflater, R.layout.activity_home, null, false)
        // In activity_home the drawer layout is itself the root view.
        assertSame(home.root, home.drawerLayout)
        val wifi: ActivityWifiSharingBinding =
            DataBindingUtil.inflate(inflater, R.layout.activity_wifi_sharing, null, false)
        assertNotNull(wifi.shareCard)

        // With the sw400dp qualifier, inflation picks the variant layouts, and exactly these six
        // have one.
        RuntimeEnvironment.setQualifiers("sw400dp")
        assertEquals(
            listOf("ActivityAppList", "ActivityNetShare", "ActivitySelectLang", "ActivityServerList",
                "ActivityWifiSharing", "DrawerMain").map { it + "BindingSw400dpImpl" },
            bindAll().filter { it.endsWith("Sw400dpImpl") }.sorted()
        )
    }
}
