/*
 * Holds one SDP media description, defaulting to send-and-receive with no packet time.
 */
package com.zaldevel.helixphone.sip

data class SdpMedia(
    val mediaType: String,
    val port: Int,
    val protocol: String,
    val formats: List<SdpMediaFormat>,
    val direction: SdpDirection = SdpDirection.SEND_RECV,
    val ptime: Int? = null
)
