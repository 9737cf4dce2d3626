/*
 * Holds SDP origin fields for rendering as text.
 */
package com.zaldevel.helixphone.sip

data class SdpOrigin(
    val username: String,
    val sessionId: String,
    val sessionVersion: Int,
    val address: String
) {
    /**
     * Network type and address type are always written as IN IP4.
     */
    fun encode(): String = "$username $sessionId $sessionVersion IN IP4 $address"
}
