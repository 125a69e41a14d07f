// Stand-in for WebRTC's PeerConnection as the LiveKit Android SDK ships it: only the ICE server and
// RTC configuration types that liveline builds and hands to Room.connect.
package livekit.org.webrtc

object PeerConnection {
    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            fun builder(urls: List<String>) = Builder(urls)
        }
    }

    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class IceTransportsType { ALL }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        /**
         * These start as null here, whereas WebRTC's RTCConfiguration defaults them, for example
         * to GATHER_ONCE and ALL.
         */
        var sdpSemantics: SdpSemantics? = null
        var continualGatheringPolicy: ContinualGatheringPolicy? = null
        var iceTransportsType: IceTransportsType? = null
    }
}
