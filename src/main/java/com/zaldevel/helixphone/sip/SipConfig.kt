/*
 * Holds one SIP account's settings as an immutable value: server, credentials and optional STUN
 * and TURN relays.
 */
package com.zaldevel.helixphone.sip

/**
 * Only server, username and password need values; 5060 is the standard SIP port, and relay fields
 * default to null.
 */
data class SipConfig(
    val server: String,
    val port: Int = 5060,
    val transport: String = "UDP",
    val username: String,
    val password: String,
    val displayName: String = "",
    val registrationExpiry: Int = 3600,
    val stunServer: String? = null,
    val turnServer: String? = null,
    val turnUsername: String? = null,
    val turnPassword: String? = null
)
