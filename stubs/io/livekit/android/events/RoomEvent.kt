// Stand-in for the LiveKit Android SDK's room events: the three that liveline reads.
package io.livekit.android.events

abstract class RoomEvent {
    /**
     * Carries an identity string, not the SDK's room and RemoteParticipant.
     */
    class ParticipantConnected(val identity: String) : RoomEvent()
    class ParticipantDisconnected(val identity: String) : RoomEvent()
    object Disconnected : RoomEvent()
}
