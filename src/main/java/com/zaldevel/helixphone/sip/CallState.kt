/*
 * Names the states a call can be in, from IDLE to DISCONNECTED.
 */
package com.zaldevel.helixphone.sip

enum class CallState {
    IDLE,
    DIALING,
    RINGING,
    EARLY_MEDIA,
    CONNECTED,
    HOLDING,
    HELD_REMOTE,
    DISCONNECTED
}
