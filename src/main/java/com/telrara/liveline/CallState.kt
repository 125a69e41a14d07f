package com.telrara.liveline

/**
 * A call's lifecycle, delivered to [CallListener.onState].
 */
enum class CallState {
    /** Call starting. */
    CONNECTING,
    /** Dialing out. */
    DIALING,
    /** The far side is ringing. */
    RINGING,
    /** The call is up. */
    ACTIVE,
    /** Call ended normally. */
    ENDED,
    /** Call failed; see [CallListener.onError] message. */
    ERROR,
}
