package com.telrara.liveline

import org.json.JSONArray
import org.json.JSONObject

/**
 * Where a call will connect. Build it from a server response with [fromResponse],
 * or construct it yourself. Carries everything [LiveLine.call] needs to join the call.
 */
data class CallGrant(
    /** The workspace base url this call belongs to. */
    val consoleBaseUrl: String,
    /** Per-call token for the call. */
    val callToken: String,
    /** LiveKit signaling url to join the call room. */
    val livekitUrl: String,
    /** LiveKit join token for the call room. */
    val livekitToken: String,
    /** Optional RTCIceServer dicts ([{urls,username?,credential?}]) or null. */
    val iceServers: JSONArray?,
    /** Whether the call endpoint is publicly reachable; defaults to true. */
    val publicReachable: Boolean = true,
    val note: String = "",
    val caller: String = "",
) {
    /**
     * fromResponse trims trailing slashes from consoleBaseUrl. Absent string fields become "", so
     * a grant with no livekit_token and no token gets an empty livekitToken. Absent ice_servers
     * gives null, and absent public_reachable gives true.
     */
    companion object {
        /** Build from a call-grant JSON response (consoleBaseUrl is the workspace base). */
        fun fromResponse(consoleBaseUrl: String, o: JSONObject): CallGrant = CallGrant(
            consoleBaseUrl = consoleBaseUrl.trimEnd('/'),
            callToken = o.optString("call_token"),
            livekitUrl = o.optString("livekit_url"),
            // fall back to "token" when "livekit_token" is absent
            livekitToken = o.optString("livekit_token", o.optString("token")),
            iceServers = o.optJSONArray("ice_servers"),
            publicReachable = o.optBoolean("public_reachable", true),
            note = o.optString("note"),
            caller = o.optString("caller"),
        )
    }
}
