// Stand-in for the LiveKit Android SDK's Room: it joins no media server, but keeps what it was
// given and emits the room events that a remote participant's joining and leaving cause.
package io.livekit.android.room

import io.livekit.android.ConnectOptions
import io.livekit.android.events.RoomEvent
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow

class Room {
    enum class State { CONNECTED, DISCONNECTED }
    class Events { val events = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64) }
    class LocalParticipant {
        @Volatile var microphoneEnabled = false
        suspend fun setMicrophoneEnabled(enabled: Boolean) { microphoneEnabled = enabled }
    }

    val events = Events()
    val localParticipant = LocalParticipant()
    private val remote = ConcurrentHashMap.newKeySet<String>()
    val remoteParticipants: Set<String> get() = remote
    var options: ConnectOptions? = null
    @Volatile var state = State.DISCONNECTED

    /**
     * Checks only that url and token are non-blank, then reports CONNECTED. The SDK instead
     * contacts the LiveKit server and throws when it cannot connect.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        require(url.isNotBlank() && token.isNotBlank()) { "no LiveKit url or token" }
        this.options = options
        delay(200) // the media server's handshake takes a moment
        state = State.CONNECTED
    }

    /** The far side joins the room (as a test makes it). */
    fun remoteJoin(identity: String) {
        remote.add(identity)
        events.events.tryEmit(RoomEvent.ParticipantConnected(identity))
    }

    /** The far side leaves the room. */
    fun remoteLeave(identity: String) {
        remote.remove(identity)
        events.events.tryEmit(RoomEvent.ParticipantDisconnected(identity))
    }

    fun disconnect() {
        state = State.DISCONNECTED
        events.events.tryEmit(RoomEvent.Disconnected)
    }
}
