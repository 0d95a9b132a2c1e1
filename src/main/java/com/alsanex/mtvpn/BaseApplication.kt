/*
 * Runs the startup steps once per process in onCreate, before any activity exists: the application
 * goes to AppContext, Koin starts with appModule, and the activity tracker is registered. After
 * that, the stored night mode is applied and the scheduler is told the app opened. The tracker and
 * runWithActivity share two values, the resumed activity and a queue of waiting actions, so a
 * caller can ask for an Activity at any time.
 */
package com.alsanex.mtvpn

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatDelegate
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import unnamed.AboutViewModel
import unnamed.ApiService
import unnamed.AppListViewModel
import unnamed.AppServices
import unnamed.AppViewModel
import unnamed.AppContext
import unnamed.AppController
import unnamed.AppStateHolder
import unnamed.AssetBootstrap
import unnamed.DeviceRegistrationController
import unnamed.FileSettingsStore
import unnamed.HomeController
import unnamed.MessagesApi
import unnamed.NetworkRepository
import unnamed.NotificationScheduler
import unnamed.PermissionScreenViewModel
import unnamed.PermissionViewModel
import unnamed.Preferences
import unnamed.ServerListViewModel
import unnamed.SessionRepository
import unnamed.ShareViewModel

/**
 * Starts the app's objects (one Koin module), restores the stored dark mode, opens the app in the
 * notification scheduler and keeps track of the activity in front.
 */
class BaseApplication : Application() {

    /**
     * Set on each resume and cleared only by the pause of that same instance, so it is null
     * whenever no activity sits between onResume and onPause.
     */
    private var resumedActivity: Activity? = null
    /**
     * Actions queued by runWithActivity while no activity is in front; the next resume runs and
     * removes them in the order they were added.
     */
    private val waitingForActivity = mutableListOf<(Activity) -> Unit>()

    override fun onCreate() {
        super.onCreate()
        AppContext.set(this)
        startKoin {
            androidContext(this@BaseApplication)
            modules(appModule)
        }
        registerActivityLifecycleCallbacks(ActivityTracker())
        // A new FileSettingsStore is read here rather than the Koin single, and the night mode is
        // set before any activity exists, so the first screen opens in the stored mode.
        AppCompatDelegate.setDefaultNightMode(FileSettingsStore(this).getDarkTheme())
        NotificationScheduler.onAppOpened(this)
    }

    /** Runs [action] with the activity in front: at once, or when the next one resumes. */
    fun runWithActivity(action: (Activity) -> Unit) {
        // The action returns Unit, so let yields a non-null value and the elvis branch queues the
        // action only when resumedActivity is null.
        resumedActivity?.let(action) ?: waitingForActivity.add(action)
    }

    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            resumedActivity = activity
            // Copying and clearing before the loop makes each queued action run once, and an
            // action that calls runWithActivity runs at once, since resumedActivity is already
            // set, instead of changing the list being iterated.
            val waiting = waitingForActivity.toList()
            waitingForActivity.clear()
            waiting.forEach { it(activity) }
        }

        override fun onActivityPaused(activity: Activity) {
            if (resumedActivity === activity) resumedActivity = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        /** The one module: the app's HTTP client, stores, state and repositories. */
        val appModule = module {
            // single definitions are built on first request and then shared; each get() is filled
            // from this module by the type its parameter needs.
            single { OkHttpClient.Builder().build() }
            single { ApiService.create(get()) }
            single { NetworkRepository(get(), androidContext()) }
            single { AppStateHolder(androidContext()) }
            single { FileSettingsStore(androidContext()) }
            single { Preferences(androidContext()) }
            single { SessionRepository(get(), get(), get()) }
            single { AssetBootstrap(get(), get(), get(), get(), androidContext()) }
            single { HomeController(get(), get(), get(), get()) }
            single { AppController(androidContext(), get(), get()) }
            // viewModel definitions give each activity or fragment its own instance, kept across
            // configuration changes, while the singles above stay shared.
            viewModel { DeviceRegistrationController(get(), get(), get()) }
            viewModel { AppViewModel(get()) }
            viewModel { AppServices(get(), get(), get(), get(), get()) }
            viewModel { PermissionScreenViewModel(get()) }
            viewModel { AboutViewModel() }
            viewModel { AppListViewModel() }
            viewModel { MessagesApi(get(), get(), get()) }
            viewModel { ServerListViewModel(get(), get()) }
            viewModel { ShareViewModel(get()) }
            viewModel { PermissionViewModel() }
        }
    }
}
