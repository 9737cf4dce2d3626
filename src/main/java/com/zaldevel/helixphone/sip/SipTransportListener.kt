package com.zaldevel.helixphone.sip

import java.net.SocketException

/**
 * Listener for SIP transport events.
 */
interface SipTransportListener {
    /** Called when a SIP message is received from the server */
    @Throws(SocketException::class)
    fun onMessageReceived(message: SipMessage, sourceAddress: String, sourcePort: Int)

    /** Called when a transport error occurs */
    fun onTransportError(error: String)
}
