@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.alsanex.mtvpn.models.AppConfig
import com.alsanex.mtvpn.models.Device
import com.alsanex.mtvpn.models.Gateway
import com.alsanex.mtvpn.models.MTRequestBody
import com.alsanex.mtvpn.models.User
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2

/**
 * Each nested class is one coroutine body. Two-argument ones take (Exception, Continuation) and
 * reset shared state after a failure. One-argument ones take only a Continuation and do the
 * request.
 */
class NetworkRepository {
    class ClearFlagOnError(
        val flag: FlagHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        /**
         * The incoming result is never read. The body never suspends, so it finishes within the
         * call and returns Unit.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            flag.value = false
            return Unit
        }

        /**
         * p1 must be an Exception and p2 a Continuation; any other argument throws
         * ClassCastException here.
         */
        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        /**
         * A fresh copy runs on each call, so one instance can be invoked again without sharing
         * continuation state.
         */
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearFlagOnError).invokeSuspend(Result.success(Unit))
        /**
         * The exception passed as value is dropped. The reset below does not depend on which error
         * occurred.
         */
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearFlagOnError(flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    /**
     * Sets the shared holder back to null after an error, so observers do not keep a user from an
     * earlier success.
     */
    class ClearUserOnError(
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = null
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearUserOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearUserOnError(holder, completion as Continuation<Any?>) as Continuation<Unit>
    }
    /**
     * Publishes null after an error. Observers must treat null as "no data", not as a loading
     * state.
     */
    class ClearLiveDataOnError(
        val result: PermissionStateHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result.setValue(null)
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearLiveDataOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearLiveDataOnError(result, completion as Continuation<Any?>) as Continuation<Unit>
    }
    /**
     * Ties the dialog's lifetime to one activity so it is not left showing against a destroyed
     * window.
     */
    class DialogDismissOnDestroy(
        val context: Context,
        val dialog: AlertDialog,
        val application: Application
    ) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityDestroyed(activity: Activity) {
            // Compared by identity: only the exact activity instance passed in as context triggers
            // the dismiss. Other activities, or a recreated instance of the same one, are ignored.
            if (activity === context) {
                // Dismissing a dialog that is not showing is skipped.
                if (dialog.isShowing) dialog.dismiss()
                // Unregistering stops this callback from keeping the context and dialog reachable
                // from the Application after the activity is gone.
                application.unregisterActivityLifecycleCallbacks(this)
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
    }
    class ClearLiveDataOnFailure(
        val result: PermissionStateHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            this.result.setValue(null)
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ClearLiveDataOnFailure).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ClearLiveDataOnFailure(result, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class ResetFlagOnError(
        val flag: FlagHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            flag.value = false
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ResetFlagOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ResetFlagOnError(flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class FetchIntoLiveData(
        val result: PermissionStateHolder,
        val repo: NetworkRepository,
        val language: String,
        val path: String,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * Whatever fetchOperatorCategories returns, including null, is published unchanged.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val fetched = repo.fetchOperatorCategories(language, path)
            this.result.setValue(fetched)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchIntoLiveData).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchIntoLiveData(result, repo, language, path, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class ResetConfigOnError(
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = null
            return Unit
        }

        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: Continuation<Unit>): Any? = (create(e, completion) as ResetConfigOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = ResetConfigOnError(holder, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class ClearValueOnError(
        val value: PermissionStateHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            value.setValue(null)
            return Unit
        }
        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as kotlin.coroutines.Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: kotlin.coroutines.Continuation<Unit>): Any? = (create(e, completion) as ClearValueOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> = ClearValueOnError(this.value, completion as kotlin.coroutines.Continuation<Any?>) as kotlin.coroutines.Continuation<Unit>
    }
    class FetchIntoLiveDataAlt(
        val result: PermissionStateHolder,
        val repo: NetworkRepository,
        val language: String,
        val path: String,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * Same pattern as FetchIntoLiveData but for messages; a null fetch result is published as
         * is.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val fetched = repo.fetchMessages(language, path)
            this.result.setValue(fetched)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchIntoLiveDataAlt).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchIntoLiveDataAlt(result, repo, language, path, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class ClearConfigOnError(
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            holder.value = null
            return Unit
        }
        override fun invoke(p1: Any?, p2: Any?): Any? = invokeTyped(p1 as Exception, p2 as kotlin.coroutines.Continuation<Unit>)
        fun invokeTyped(e: Exception, completion: kotlin.coroutines.Continuation<Unit>): Any? = (create(e, completion) as ClearConfigOnError).invokeSuspend(Result.success(Unit))
        override fun create(value: Any?, completion: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<Unit> = ClearConfigOnError(holder, completion as kotlin.coroutines.Continuation<Any?>) as kotlin.coroutines.Continuation<Unit>
    }
    class MarkMessagesRead(
        val code: String,
        val messages: List<String>,
        val repo: NetworkRepository,
        val path: String,
        val flag: FlagHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * The response is ignored. Only a sendRequest that returns without throwing counts as
         * success.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("mark_messages_read")
                .code(code)
                .messageIds(messages)
                .build()
            repo.apiService.sendRequest(path, body)
            // Set only after the request returns. If sendRequest throws, this line is skipped and
            // the flag keeps its old value.
            flag.value = true
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as MarkMessagesRead).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = MarkMessagesRead(code, messages, repo, path, flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class FetchUser(
        val code: String,
        val device: Device?,
        val repo: NetworkRepository,
        val path: String,
        val result: ValueHolder,
        val preferences: Preferences,
        val store: FileStore,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * Builds a "user" request, adding device fields only when a device is given. The user is
         * stored and published only if hasValidAccount accepts it.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val builder = MTRequestBody.Builder().request("user").code(code)
            // With a null device the request carries only the request name and code.
            device?.let {
                builder.deviceID(it.uid)
                builder.deviceName(it.name)
            }
            val body = builder.build()
            val response = repo.apiService.sendRequest(path, body)
            // A null body or an empty list gives null here instead of throwing.
            val user = repo.parseBody(response, User::class.java)?.firstOrNull()
            // On rejection nothing is saved, and the holder is cleared so stale user data is not
            // shown.
            if (!repo.hasValidAccount(user)) {
                this.result.value = null
                return Unit
            }
            user!!.let {
                // The preference is written only when the server sent freemiumEnabled. The stored
                // value comes from isServerFreemiumEnabled.
                it.freemiumEnabled?.let { value -> preferences.setFreemiumEnabled(user.isServerFreemiumEnabled) }
                store.saveProfile(it)
                // Published last, so by the time observers see the user, the preference and saved
                // profile are already updated.
                this.result.value = it
            }
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchUser).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchUser(code, device, repo, path, result, preferences, store, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class LoadAppConfig(
        val gateway: Gateway,
        val repo: NetworkRepository,
        val holder: ValueHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            // A missing configs, a missing address, or a whitespace-only address all become "".
            val url = gateway.configs?.address?.trim().orEmpty()
            // With no address the gateway is not selected and the holder keeps its current value.
            if (url.isEmpty()) return Unit
            // Selection happens before the fetch, so the gateway stays selected even if
            // fetchAppConfig throws.
            GatewayStore.select(gateway)
            val response = repo.apiService.fetchAppConfig(url)
            // Takes only the first parsed config. A null or empty parse result sets the holder to
            // null.
            val config = repo.parseBody(response, AppConfig::class.java)?.firstOrNull()
            holder.value = config
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as LoadAppConfig).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = LoadAppConfig(gateway, repo, holder, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class FetchIntoHolder(
        val holder: ValueHolder,
        val repo: NetworkRepository,
        val url: String,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        override fun invokeSuspend(result: Result<Any?>): Any? {
            // The fetch result, including null, replaces the holder value.
            holder.value = repo.fetchFromUrl(url)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as FetchIntoHolder).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = FetchIntoHolder(holder, repo, url, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class RegisterFcmToken(
        val code: String,
        val deviceId: String,
        val fcmToken: String,
        val repo: NetworkRepository,
        val path: String,
        val flag: FlagHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * Sends the FCM token together with the device ID; the response body is ignored.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("register_fcm_token")
                .code(code)
                .deviceID(deviceId)
                .fcmToken(fcmToken)
                .build()
            repo.apiService.sendRequest(path, body)
            // Set only after sendRequest returns. A thrown error leaves the flag unchanged here.
            flag.value = true
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as RegisterFcmToken).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = RegisterFcmToken(code, deviceId, fcmToken, repo, path, flag, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class SendFlowRequest(
        val code: String,
        val flowId: Int,
        val repo: NetworkRepository,
        val path: String,
        val result: PermissionStateHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * Sends a "flow" request with the given flowId and publishes the first returned user.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("flow")
                .code(code)
                .flow(flowId)
                .build()
            val response = repo.apiService.sendRequest(path, body)
            // A null parse result publishes null. An empty list throws IndexOutOfBoundsException
            // from get(0) before anything is published.
            val user = repo.parseBody(response, User::class.java)?.get(0)
            this.result.setValue(user)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as SendFlowRequest).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = SendFlowRequest(code, flowId, repo, path, result, completion as Continuation<Any?>) as Continuation<Unit>
    }
    class TerminateDeviceRequest(
        val code: String,
        val device: Device,
        val terminateId: String,
        val repo: NetworkRepository,
        val path: String,
        val result: PermissionStateHolder,
        completion: Continuation<Any?>?
    ) : SuspendLambda(1, completion), OnResultCallback {
        /**
         * The request carries the current device's name and ID as well as the terminateId of the
         * device being removed.
         */
        override fun invokeSuspend(result: Result<Any?>): Any? {
            val body = MTRequestBody.Builder()
                .request("terminate_device")
                .code(code)
                .deviceName(device.name)
                .deviceID(device.uid)
                .terminateID(terminateId)
                .build()
            val response = repo.apiService.sendRequest(path, body)
            // Same as SendFlowRequest: a null parse result publishes null, and an empty list
            // throws from get(0) with nothing published.
            val user = repo.parseBody(response, User::class.java)?.get(0)
            this.result.setValue(user)
            return Unit
        }

        override fun invoke(p: Any): Any? = invokeTyped(p as Continuation<Unit>)
        fun invokeTyped(completion: Continuation<Unit>): Any? = (create(completion) as TerminateDeviceRequest).invokeSuspend(Result.success(Unit))
        override fun create(completion: Continuation<*>): Continuation<Unit> = TerminateDeviceRequest(code, device, terminateId, repo, path, result, completion as Continuation<Any?>) as Continuation<Unit>
    }
}
