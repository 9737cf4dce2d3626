/*
 * Describes one media payload format, whose fmtp parameter string may be absent.
 */
package com.zaldevel.helixphone.sip

data class SdpMediaFormat(
    val payloadType: Int,
    val encodingName: String,
    val clockRate: Int,
    val fmtp: String? = null
)
