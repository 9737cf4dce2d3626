/*
 * Maps SDP direction attribute text to its enum entry, comparing case-insensitively and falling
 * back to SEND_RECV for any unmatched value.
 */
package com.zaldevel.helixphone.sip

/** SDP media direction attribute values */
enum class SdpDirection(val sdpValue: String) {
    SEND_RECV("sendrecv"),
    SEND_ONLY("sendonly"),
    RECV_ONLY("recvonly"),
    INACTIVE("inactive");

    companion object {
        fun fromSdp(value: String): SdpDirection {
            return entries.find { it.sdpValue.equals(value, ignoreCase = true) } ?: SEND_RECV
        }
    }
}
