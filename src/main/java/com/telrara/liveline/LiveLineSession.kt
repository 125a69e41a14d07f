/*
 * Builds Call objects and, for the console flows, fetches their CallGrant over HTTP first. The
 * token and agent flows emit CONNECTING, then run their requests in a coroutine and end in either
 * begin() with the grant set or failEarly. agentLogin only parses the login reply and posts it to
 * the main thread.
 */
package com.telrara.liveline

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Entry point for the app SDK.
 *
 *   val session = LiveLineSession(context)
 *   session.startCallWithToken(console, appToken, to, listener)
 */
class LiveLineSession(private val appContext: Context) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so other calls from this
     * session keep running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts a call with a grant the caller already holds. */
    fun startHumanCall(grant: CallGrant, listener: CallListener): Call {
        val call = Call(appContext, scope, listener)
        call.grant = grant
        call.begin()
        return call
    }

    /**
     * POST {consoleBaseUrl}/api/app/call with the app token and starts the
     * call with the CallGrant from the response.
     */
    fun startCallWithToken(
        consoleBaseUrl: String,
        appToken: String,
        to: String,
        listener: CallListener,
    ): Call {
        val call = Call(appContext, scope, listener)
        // trimEnd strips every trailing slash, so "host//" becomes "host" and the path joins with
        // exactly one slash.
        val base = consoleBaseUrl.trimEnd('/')
        // Emitted on the caller's thread before the request starts, so the listener sees
        // CONNECTING while the Call is returned.
        call.emitState(CallState.CONNECTING, "")
        scope.launch {
            try {
                val j = httpPostJson("$base/api/app/call", JSONObject().put("to", to), appToken)
                call.grant = CallGrant.fromResponse(base, j)
                call.begin()
            } catch (e: Exception) {
                // Any exception from the request or grant parsing ends here; one without a message
                // is reported as an empty string.
                call.failEarly(e.message ?: "")
            }
        }
        return call
    }

    /**
     * Logs in with agent credentials, then requests a grant with the returned
     * token and places the call.
     */
    fun startAgentCall(
        consoleBaseUrl: String,
        username: String,
        password: String,
        to: String,
        listener: CallListener,
    ): Call {
        val call = Call(appContext, scope, listener)
        val base = consoleBaseUrl.trimEnd('/')
        call.emitState(CallState.CONNECTING, "")
        scope.launch {
            try {
                val token = httpPostJson(
                    "$base/api/app/login",
                    JSONObject().put("username", username).put("password", password),
                    null,
                ).getString("token")
                val cr = httpPostJson("$base/api/app/call", JSONObject().put("to", to), token)
                call.grant = CallGrant.fromResponse(base, cr)
                call.begin()
            } catch (e: Exception) {
                call.failEarly(e.message ?: "")
            }
        }
        return call
    }

    /** Validates agent credentials; callbacks run on the main thread. */
    fun agentLogin(
        consoleBaseUrl: String,
        username: String,
        password: String,
        onOk: (SeatInfo, String) -> Unit,
        onError: (String) -> Unit = {},
    ) {
        // Callbacks go through this handler because the request itself runs on an IO thread.
        val main = Handler(Looper.getMainLooper())
        val base = consoleBaseUrl.trimEnd('/')
        scope.launch {
            try {
                val j = httpPostJson(
                    "$base/api/app/login",
                    JSONObject().put("username", username).put("password", password),
                    null,
                )
                // Unlike startAgentCall, a missing token yields an empty string, and a missing
                // seat object yields a SeatInfo of empty strings.
                val token = j.optString("token")
                val s = j.optJSONObject("seat") ?: JSONObject()
                val info = SeatInfo(
                    s.optString("name"), s.optString("seat_no"),
                    s.optString("country"), s.optString("country_name"),
                    s.optString("flag"), s.optString("line"),
                )
                main.post { onOk(info, token) }
            } catch (e: Exception) {
                main.post { onError(e.message ?: "") }
            }
        }
    }
}
