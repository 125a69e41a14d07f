// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which needs Android's native
// WebRTC, a microphone and a LiveKit media server: only the members that liveline calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

object LiveKit {
    /** The room made last, so that a test can act as the far side of it. */
    @Volatile var lastRoom: Room? = null

    /**
     * appContext is ignored here, unlike the SDK, which sets up the room from it.
     */
    fun create(appContext: Context): Room = Room().also { lastRoom = it }
}

data class ConnectOptions(
    val iceServers: List<PeerConnection.IceServer>? = null,
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
)
