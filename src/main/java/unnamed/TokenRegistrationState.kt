package unnamed

import android.content.Context

/** The user code the push token was last registered for. */
object TokenRegistrationState {
    fun markRegistered(code: String) = AppContext.get().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        .edit().putString("fcm_token_code", code).apply()

    fun isRegistered(code: String) = AppContext.get().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        .getString("fcm_token_code", null) == code
}
