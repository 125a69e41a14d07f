package com.telrara.liveline

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * One-line voice calling for your Android app.
 *
 * ```
 * val call = LiveLine.call(context, consoleBaseUrl, user, pass, to) { state, label -> ui(state) }
 * call.hangup()
 * ```
 *
 * Or with a [CallGrant]:
 * ```
 * val call = LiveLine.call(context, grant) { state, label -> ui(state) }
 * ```
 */
object LiveLine {

    /**
     * Call an AI agent.
     */
    fun call(
        context: Context,
        consoleBaseUrl: String,
        user: String,
        pass: String,
        to: String,
        onState: (CallState, String) -> Unit = { _, _ -> },
        onConnected: () -> Unit = {},
        onEnded: () -> Unit = {},
        onError: (String) -> Unit = {},
    ): Call = LiveLineSession(context.applicationContext)
        .startAgentCall(consoleBaseUrl, user, pass, to,
            lambdaListener(onState, onConnected, onEnded, onError))

    /**
     * Call a human using the given [grant].
     */
    fun call(
        context: Context,
        grant: CallGrant,
        onState: (CallState, String) -> Unit = { _, _ -> },
        onConnected: () -> Unit = {},
        onEnded: () -> Unit = {},
        onError: (String) -> Unit = {},
    ): Call = LiveLineSession(context.applicationContext)
        .startHumanCall(grant, lambdaListener(onState, onConnected, onEnded, onError))

    private fun lambdaListener(
        onState: (CallState, String) -> Unit,
        onConnected: () -> Unit,
        onEnded: () -> Unit,
        onError: (String) -> Unit,
    ): CallListener = object : CallListener {
        override fun onState(state: CallState, label: String) = onState(state, label)
        override fun onConnected() = onConnected()
        override fun onEnded() = onEnded()
        override fun onError(message: String) = onError(message)
    }
}

/** Keeps only the digits of [number] and hides the middle four with asterisks. */
fun maskPhone(number: String): String {
    val digits = number.filter { it.isDigit() }
    // Four or fewer digits come back unmasked, and input without digits gives "".
    if (digits.length <= 4) return digits
    // Centres the mask over the digits. For "555-123-4567" the digits are 5551234567 and start is
    // 3, so the result is "555****567".
    val start = (digits.length - 4) / 2
    return digits.substring(0, start) + "****" + digits.substring(start + 4)
}

@Throws(IOException::class, JSONException::class)
fun httpPostJson(url: String, body: JSONObject, bearer: String?): JSONObject {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.connectTimeout = 10000
    conn.readTimeout = 15000
    conn.setRequestProperty("Content-Type", "application/json")
    // The Authorization header is omitted when bearer is null or blank.
    if (!bearer.isNullOrBlank()) {
        conn.setRequestProperty("Authorization", "Bearer $bearer")
    }
    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    val code = conn.responseCode
    // For non-2xx statuses the body comes from errorStream, which may be null, so the text becomes
    // "".
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
    // Any non-2xx status throws RuntimeException with the server's detail or the status code.
    if (code !in 200..299) throw RuntimeException(errorMessage(code, text))
    // A blank success body yields an empty object, and a non-JSON body throws JSONException.
    return if (text.isBlank()) JSONObject() else JSONObject(text)
}

/** Error message from a JSON "detail" field, or the status code with the start of the body. */
private fun errorMessage(code: Int, txt: String): String =
    try {
        // JSON without a non-blank "detail" falls back to "HTTP <code>". Non-JSON keeps the first
        // 120 characters.
        JSONObject(txt).optString("detail").ifBlank { "HTTP $code" }
    } catch (e: Exception) {
        "HTTP $code: ${txt.take(120)}"
    }
