package com.telrara.liveline

/**
 * Receives call lifecycle callbacks. All methods default to no-op so you override
 * only what you need.
 */
interface CallListener {
    /**
     * Receives each CallState change together with its text label.
     */
    fun onState(state: CallState, label: String) {}
    fun onConnected() {}
    fun onEnded() {}
    fun onError(message: String) {}
}
