package start

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import stubs.gateway.GatewayStub
import unnamed.FileSettingsStore
import unnamed.NetworkRepository
import unnamed.Preferences
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Starts the app as a phone does, in Robolectric: the launcher activity the manifest names, with
 * the app's own Application and Koin module, its HTTP client sent to the gateway stand-in (any URL
 * the app names is answered by stubs/gateway). Prints every screen it passes through.
 *
 * Run: `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false` (`-Dstart.code=` for
 * the code of the second launch, empty for none; `-Dstart.quiet=MS` for how long a screen must
 * start nothing to count as settled; `-Dstart.log=1` to print the app's log too).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val phone = Phone().start()
        val code = System.getProperty("start.code") ?: "PREMIUM-1"
        try {
            println("\n== Launch 1: fresh install, tapped in the launcher")
            phone.launch(print = true)

            val server = phone.signedInBefore(code)
            println("\n== Launch 2: " + if (code.isBlank()) "no access code stored" else
                "access code $code stored, this phone listed on the account, server \"$server\" picked before")
            phone.launch(print = true)
        } finally {
            phone.stop()
        }
    }
}

/** A phone running the app: its Application and Koin module, its HTTP client sent to the gateway stand-in. */
class Phone(val gateway: GatewayStub = GatewayStub()) {
    val app: Application = RuntimeEnvironment.getApplication()
    val dest get() = "${gateway.baseUrl}/api"
    private val quietMs = System.getProperty("start.quiet")?.toLongOrNull() ?: 4_000
    private var shownToasts = 0
    private var lastDialog: Any? = null

    /** Every URL the app asked for, before it was sent to the gateway stand-in. */
    val requested = CopyOnWriteArrayList<String>()

    /** The gateway stand-in started, the app's HTTP client sent to it and the core stand-ins put where the app runs its native libraries. */
    fun plugIn(): Phone {
        val port = gateway.start()
        loadKoinModules(module {
            single {
                OkHttpClient.Builder().addInterceptor { chain ->
                    requested += chain.request().url.toString()
                    val url = chain.request().url.newBuilder().scheme("http").host("127.0.0.1").port(port).build()
                    chain.proceed(chain.request().newBuilder().url(url).build())
                }.build()
            }
        })
        app.applicationInfo.nativeLibraryDir = File("stubs/core").absolutePath
        return this
    }

    fun start(): Phone {
        plugIn()
        if (System.getProperty("start.log") != null) ShadowLog.stream = System.out
        // Frames come only as the clock moves (await), as on a device: a looping animation cannot hold up the looper.
        ShadowChoreographer.setPaused(true)
        // VPN consent was given before: VpnService.prepare has nothing to ask.
        ShadowVpnService.setPrepareResult(null)
        return this
    }

    fun stop() {
        gateway.stop()
        stopKoin()
    }

    /**
     * The command lines of the core and tun2socks stand-ins still running, one per stand-in: a
     * launcher's short-lived fork (a pyenv shim's subshell keeps the command line) counts with its parent.
     */
    fun standIns(): List<String> {
        fun standIn(process: ProcessHandle) = process.isAlive &&
            process.info().commandLine().orElse("").let { "libxtls.so run" in it || "libtun2socks.so" in it }
        return ProcessHandle.current().descendants().filter { standIn(it) && !it.parent().map(::standIn).orElse(false) }
            .map { it.info().commandLine().orElse("") }.toList()
    }

    /**
     * The state a phone keeps from an earlier session with [code]: the code, this device's id (the
     * first device the account lists) and the first server of its list as the picked one, whose
     * name it returns.
     */
    fun signedInBefore(code: String): String? {
        if (code.isBlank()) return null
        Preferences(app).userCode = code
        gateway.account(code)?.devices?.firstOrNull()?.let { Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, it.uid) }
        val server = runBlocking { get<NetworkRepository>(NetworkRepository::class.java).fetchServers(dest, code) }?.firstOrNull()
        FileSettingsStore(app).saveServer(server)
        return server?.name
    }

    /** The intent the launcher builds: MAIN/LAUNCHER of this package, resolved by the package manager. */
    fun launcherIntent(): Intent {
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val activity = app.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(query).setClassName(activity.packageName, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    class Screen(val activity: Activity, val texts: List<String>) {
        override fun toString() = activity.javaClass.name + texts.ifEmpty { listOf("(no text)") }.joinToString("") { "\n    | $it" }
    }

    /**
     * Starts [intent]'s activity, then each activity it starts in turn, until one starts none for
     * [quietMs], an intent leaves the app or the activity [until] is reached. Returns the screens as
     * each was when it was left.
     */
    fun launch(intent: Intent = launcherIntent(), print: Boolean = false, quietMs: Long = this.quietMs, until: Class<*>? = null): List<Screen> {
        val screens = mutableListOf<Screen>()
        var next: Intent? = intent
        var current: ActivityController<out Activity>? = null
        while (next != null) {
            val component = next.component
            if (component == null || component.packageName != app.packageName) {
                if (print) println("-> leaves the app: $next")
                break
            }
            val previous = current
            current = try {
                Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), next).setup()
            } catch (e: Throwable) {
                if (print) println("-> ${component.className} failed to start: $e")
                break
            }
            previous?.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
            next = if (current.get().javaClass == until) null else awaitNextActivity(quietMs)
            val screen = Screen(current.get(), visibleTexts(current.get()) + news())
            screens += screen
            if (print) println("-> $screen")
        }
        current?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        return screens
    }

    /** The next activity started, or null once none was started for [quietMs]. */
    fun awaitNextActivity(quietMs: Long): Intent? {
        var next: Intent? = null
        await(quietMs) { shadowOf(app).nextStartedActivity.also { next = it } != null }
        return next
    }

    /**
     * Runs the main looper, its clock kept about level with real time (animations and delays),
     * until [done] or [timeoutMs] passed; returns whether [done].
     */
    fun await(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            drawFrame()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private val screen = Canvas(Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888))

    /** Lays out and draws the resumed activities, as the display does each frame (animated drawables run on it). */
    private fun drawFrame() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
        .forEach { layOut(it).draw(screen) }

    private fun layOut(activity: Activity): View = activity.window.decorView.apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 2340)
    }

    /** The texts shown in [activity]'s content view, in layout order. */
    fun visibleTexts(activity: Activity): List<String> {
        layOut(activity)
        return texts(activity.findViewById<View>(android.R.id.content)!!)
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.replace("\n", " / "))
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Toasts and a dialog shown since the last call. */
    private fun news(): List<String> {
        val lines = mutableListOf<String>()
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount()
            lines += "(toast) " + ShadowToast.getTextOfLatestToast()
        }
        val dialog = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            lastDialog = dialog
            lines += "(dialog) " + texts(dialog.window!!.decorView).joinToString(" | ")
        }
        return lines
    }
}
