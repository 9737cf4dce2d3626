package com.zaldevel.helixphone.sip

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Transport layer for SIP — sends/receives SIP messages over UDP or TCP.
 * Runs on dedicated threads and notifies the listener of incoming messages.
 */
class SipTransport(
    private val protocol: String = "UDP",
    private val localPort: Int = 0 // 0 = auto-assign
) {
    companion object {
        private const val TAG = "SipTransport"
        /**
         * Largest size a UDP datagram can have, used for both the receive buffer and socket
         * buffers.
         */
        private const val MAX_UDP_SIZE = 65535
        private const val TCP_READ_BUFFER = 65536
        private const val CONNECT_TIMEOUT = 10000
        /**
         * receive() and read() wake at least every 100 ms, so stop() is observed within about that
         * time.
         */
        private const val SO_TIMEOUT = 100 // 100ms so loops can check running flag
    }

    var listener: SipTransportListener? = null
    var localAddress: String = "0.0.0.0"
        private set
    var actualLocalPort: Int = 0
        private set

    private var udpSocket: DatagramSocket? = null
    private var tcpSocket: Socket? = null
    private var tcpOutput: OutputStream? = null
    private var tcpInput: InputStream? = null
    private val running = AtomicBoolean(false)
    private var tcpConnected = CountDownLatch(1)

    // Stored for TCP reconnection and keepalive
    private var tcpServerAddress: String? = null
    private var tcpServerPort: Int = 0
    private var sipServerAddress: String? = null
    private var sipServerPort: Int = 5060

    /**
     * Start the transport connection.
     * @param serverAddress SIP server address (needed for TCP connect and remote address detection)
     * @param serverPort SIP server port
     */
    fun start(serverAddress: String? = null, serverPort: Int = 5060) {
        // Calling start() while running does nothing, so new server settings need stop() first.
        if (running.get()) return
        running.set(true)
        Log.i(TAG, "Starting $protocol transport to $serverAddress:$serverPort")

        // Store for reconnection and keepalive
        this.sipServerAddress = serverAddress
        this.sipServerPort = serverPort

        when (protocol.uppercase()) {
            "UDP" -> startUdp(serverAddress ?: "8.8.8.8")
            "TCP" -> {
                // stop() counts down the previous latch, so each TCP start needs a fresh one or
                // send() would pass its wait before connecting.
                tcpConnected = CountDownLatch(1)
                if (serverAddress != null) {
                    startTcp(serverAddress, serverPort)
                } else {
                    throw IllegalArgumentException("TCP requires server address")
                }
            }
            else -> {}
        }
    }

    /**
     * Stop the transport.
     */
    fun stop() {
        running.set(false)
        try {
            udpSocket?.close()
            tcpSocket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing transport: ${e.message}")
        }
        udpSocket = null
        tcpSocket = null
        tcpOutput = null
        tcpInput = null
        // A released send() then finds tcpOutput null, so sendTcp throws and the listener gets a
        // send failure.
        tcpConnected.countDown() // release any waiting send() calls
    }

    /**
     * Send a SIP message to the specified address.
     * For TCP, waits for connection to be established before sending.
     * If TCP send fails, attempts to reconnect once before giving up.
     * @param message The SIP message to send
     * @param address Target IP address
     * @param port Target port
     */
    fun send(message: SipMessage, address: String, port: Int) {
        try {
            val data = message.encode()
            when (protocol.uppercase()) {
                "UDP" -> {
                    Log.d(TAG, ">>> UDP Sending $message to $address:$port (${data.size} bytes)")
                    sendUdp(data, address, port)
                }
                "TCP" -> {
                    // Wait for TCP connection (up to 10 seconds)
                    if (!tcpConnected.await(10, TimeUnit.SECONDS)) {
                        Log.e(TAG, "TCP connection not ready, cannot send")
                        listener?.onTransportError("TCP connection timeout")
                        return
                    }
                    Log.d(TAG, ">>> TCP Sending $message to $address:$port (${data.size} bytes)")
                    try {
                        sendTcp(data)
                    } catch (e: Exception) {
                        // TCP send failed — try to reconnect once and retry
                        Log.w(TAG, "TCP send failed (${e.message}), reconnecting...")
                        reconnectTcp()
                        Log.d(TAG, ">>> TCP Re-sending $message to $address:$port (${data.size} bytes)")
                        // One retry only. A second failure reaches the outer catch and is reported
                        // as a send failure.
                        sendTcp(data)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Send error: ${e.message}")
            listener?.onTransportError("Send failed: ${e.message}")
        }
    }

    /**
     * Get the local address used to reach the server.
     * Uses a UDP socket trick to determine the correct local IP.
     */
    fun resolveLocalAddress(serverAddress: String): String {
        return try {
            DatagramSocket().use { socket ->
                socket.connect(InetAddress.getByName(serverAddress), 5060)
                val addr = socket.localAddress.hostAddress ?: "0.0.0.0"
                // Fall back to scanning interfaces when the address is 0.0.0.0 or starts with "0:"
                if (addr == "0.0.0.0" || addr.startsWith("0:")) {
                    var result = "0.0.0.0"
                    val interfaces = NetworkInterface.getNetworkInterfaces()
                    if (interfaces != null) {
                        search@ for (iface in Collections.list(interfaces)) {
                            if (!iface.isLoopback && iface.isUp) {
                                for (inetAddr in Collections.list(iface.inetAddresses)) {
                                    if (inetAddr is Inet4Address && !inetAddr.isLoopbackAddress) {
                                        // The first non-loopback IPv4 address on an up,
                                        // non-loopback interface wins, in the order the system
                                        // enumerates interfaces.
                                        result = inetAddr.hostAddress ?: continue
                                        break@search
                                    }
                                }
                            }
                        }
                    }
                    result
                } else {
                    addr
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not resolve local address: ${e.message}")
            "0.0.0.0"
        }
    }

    // --- UDP ---

    private fun startUdp(serverAddress: String) {
        // With localPort 0 the OS picks a free port, and actualLocalPort records the one chosen.
        val socket = DatagramSocket(localPort)
        socket.soTimeout = SO_TIMEOUT
        socket.receiveBufferSize = MAX_UDP_SIZE
        socket.sendBufferSize = MAX_UDP_SIZE
        udpSocket = socket
        actualLocalPort = socket.localPort
        localAddress = resolveLocalAddress(serverAddress)

        Thread({
            udpReceiveLoop()
        }, "SIP-UDP-Recv").start()

        Log.i(TAG, "UDP transport started on $localAddress:$actualLocalPort")
    }

    private fun udpReceiveLoop() {
        val buffer = ByteArray(MAX_UDP_SIZE)
        val packet = DatagramPacket(buffer, buffer.size)

        while (running.get()) {
            try {
                val socket = udpSocket ?: break
                socket.receive(packet)
                // The buffer is reused for every datagram, so only the first packet.length bytes
                // belong to this message and must be copied out.
                val data = buffer.copyOfRange(0, packet.length)
                val remoteAddr = packet.address.hostAddress ?: "unknown"
                val remotePort = packet.port

                try {
                    val message = SipMessage.parse(data)
                    Log.d(TAG, "<<< Received $message from $remoteAddr:$remotePort")
                    listener?.onMessageReceived(message, remoteAddr, remotePort)
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to parse SIP message: ${e.message}")
                }
            } catch (e: SocketTimeoutException) {
                // Normal timeout from SO_TIMEOUT — check running flag and loop
                continue
            } catch (e: Exception) {
                // stop() closes the socket to unblock receive(). The resulting exception is only
                // logged while still running.
                if (running.get()) {
                    Log.w(TAG, "UDP receive error: ${e.message}")
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun sendUdp(data: ByteArray, address: String, port: Int) {
        val serverAddr = InetAddress.getByName(address)
        val packet = DatagramPacket(data, data.size, serverAddr, port)
        udpSocket?.send(packet)
    }

    // --- TCP ---

    private fun startTcp(serverAddress: String, serverPort: Int) {
        tcpServerAddress = serverAddress
        tcpServerPort = serverPort
        Thread({
            try {
                val socket = Socket()
                socket.connect(InetSocketAddress(serverAddress, serverPort), CONNECT_TIMEOUT)
                socket.soTimeout = SO_TIMEOUT
                socket.tcpNoDelay = true  // disable Nagle — send SIP immediately
                socket.keepAlive = true   // enable TCP keepalive
                tcpSocket = socket
                tcpOutput = socket.getOutputStream()
                tcpInput = socket.getInputStream()
                actualLocalPort = socket.localPort
                // For TCP the local address comes from the connected socket, so no interface scan
                // is needed.
                localAddress = socket.localAddress.hostAddress ?: "0.0.0.0"

                Log.i(TAG, "TCP connected to $serverAddress:$serverPort from $localAddress:$actualLocalPort")
                tcpConnected.countDown()

                tcpReceiveLoop()
            } catch (e: Exception) {
                Log.e(TAG, "TCP connection failed: ${e.message}")
                // Counting down on failure frees waiting send() calls immediately. They then hit a
                // null tcpOutput and fall into the reconnect path.
                tcpConnected.countDown()
                listener?.onTransportError("TCP connection failed: ${e.message}")
            }
        }, "SIP-TCP").start()
    }

    private fun tcpReceiveLoop() {
        val buffer = ByteArray(TCP_READ_BUFFER)
        val accumulated = StringBuilder()
        // This loop's own stream: a reconnect replaces tcpInput and starts a loop of its own
        val ownInput = tcpInput

        while (running.get()) {
            try {
                val input = ownInput ?: break
                val bytesRead = input.read(buffer)
                if (bytesRead < 0) break // connection closed

                // One char per byte, so Content-Length (bytes) frames the text; the message is
                // decoded as UTF-8 when parsed
                val chunk = String(buffer, 0, bytesRead, Charsets.ISO_8859_1)
                accumulated.append(chunk)

                // Parse as many complete SIP messages as the buffer holds
                while (true) {
                    // Strip leading CRLF (keepalive responses) before parsing
                    while (accumulated.length >= 2 && accumulated[0] == '\r' && accumulated[1] == '\n') {
                        accumulated.delete(0, 2)
                    }
                    // Also strip leading bare LF (some servers send just \n)
                    while (accumulated.isNotEmpty() && accumulated[0] == '\n') {
                        accumulated.deleteCharAt(0)
                    }

                    if (accumulated.isEmpty()) break

                    val content = accumulated.toString()
                    val firstLine = content.substringBefore("\r\n")
                    // After CRLF and LF stripping, a line of only spaces, tabs or a lone CR can
                    // remain. It is dropped through its CRLF, or kept until more data brings that
                    // CRLF.
                    if (firstLine.isBlank()) {
                        val nextCrlf = content.indexOf("\r\n")
                        if (nextCrlf < 0) break // need more data
                        accumulated.delete(0, nextCrlf + 2)
                        continue
                    }

                    // Find Content-Length to determine message boundary
                    val headerEnd = content.indexOf("\r\n\r\n")
                    // Until the blank line that closes the headers has arrived, the boundary is
                    // unknown, so the partial text stays in accumulated for the next read.
                    if (headerEnd < 0) break // need more data

                    val headers = content.substring(0, headerEnd)
                    // Without a Content-Length header the body length is taken as 0, so the
                    // message ends right after the blank line.
                    val contentLength = Regex("""Content-Length:\s*(\d+)""", RegexOption.IGNORE_CASE)
                        .find(headers)?.groupValues?.get(1)?.toIntOrNull() ?: 0

                    // Worked example: headers end at index 200, so the blank line covers 200..203,
                    // and with Content-Length 150 the message spans indices 0..353, giving
                    // messageEnd 354.
                    val messageEnd = headerEnd + 4 + contentLength
                    if (content.length < messageEnd) break // need more data

                    // Extract complete message
                    val messageData = content.substring(0, messageEnd)
                    // The message is removed before parsing, so a message that fails to parse or
                    // is skipped is never seen again.
                    accumulated.delete(0, messageEnd)

                    try {
                        val message = SipMessage.parse(messageData.toByteArray(Charsets.ISO_8859_1))
                        // A parse that yields a request with no method or a response with status 0
                        // is dropped without notifying the listener.
                        if (message.isRequest && message.method.isBlank()) continue // skip garbage
                        if (!message.isRequest && message.statusCode == 0) continue // skip garbage
                        // Over TCP the reported source is always the configured server address and
                        // port, not the socket's peer.
                        val remoteAddr = tcpServerAddress ?: "unknown"
                        val remotePort = tcpServerPort
                        Log.d(TAG, "<<< Received $message from $remoteAddr:$remotePort (TCP)")
                        listener?.onMessageReceived(message, remoteAddr, remotePort)
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to parse SIP message: ${e.message}")
                    }
                }
            } catch (e: SocketTimeoutException) {
                // Normal timeout from SO_TIMEOUT — check running flag and loop
                continue
            } catch (e: Exception) {
                // After stop() closes the socket, read() throws while running is false, so
                // shutdown exits quietly.
                if (running.get()) {
                    Log.w(TAG, "TCP receive error: ${e.message}")
                }
                break
            }
        }

        // If we're still running but the loop exited, the TCP connection is dead, unless a reconnect
        // has already replaced it
        if (running.get() && ownInput === tcpInput) {
            Log.w(TAG, "TCP connection closed by remote, reconnecting...")
            try {
                reconnectTcp()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to reconnect TCP: ${e.message}")
                listener?.onTransportError("TCP disconnected: ${e.message}")
            }
        }
    }

    @Throws(IOException::class)
    private fun sendTcp(data: ByteArray) {
        val output = tcpOutput ?: throw IOException("TCP not connected")
        output.write(data)
        output.flush()
    }

    /**
     * Send a keepalive (CRLFCRLF over TCP, CRLF over UDP) to keep the connection alive.
     * Call this periodically; if it throws, the connection is dead.
     */
    @Throws(IOException::class)
    fun sendKeepalive() {
        try {
            when (protocol.uppercase()) {
                "TCP" -> {
                    // With no TCP stream or no stored server address the keepalive returns without
                    // sending or throwing.
                    val output = tcpOutput ?: return
                    output.write("\r\n\r\n".toByteArray())
                    output.flush()
                }
                "UDP" -> {
                    // For UDP, send a CRLF to the server
                    val addr = sipServerAddress ?: return
                    val port = sipServerPort
                    val data = "\r\n".toByteArray()
                    val packet = DatagramPacket(data, data.size,
                        InetAddress.getByName(addr), port)
                    udpSocket?.send(packet)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Keepalive send failed: ${e.message}")
            throw e // let caller detect dead connection
        }
    }

    /**
     * Reconnect the TCP socket. Used by send() when a TCP write fails
     * and by the tcpReceiveLoop auto-reconnect.
     */
    @Throws(IOException::class)
    private fun reconnectTcp() {
        val addr = tcpServerAddress ?: throw IOException("No server address for reconnect")
        val port = tcpServerPort
        Log.i(TAG, "Reconnecting TCP to $addr:$port...")

        // Close old socket
        try { tcpSocket?.close() } catch (_: Exception) {}
        tcpOutput = null
        tcpInput = null

        // Create new socket
        val socket = Socket()
        socket.connect(InetSocketAddress(addr, port), CONNECT_TIMEOUT)
        socket.soTimeout = SO_TIMEOUT
        socket.tcpNoDelay = true
        socket.keepAlive = true
        tcpSocket = socket
        tcpOutput = socket.getOutputStream()
        tcpInput = socket.getInputStream()
        actualLocalPort = socket.localPort
        localAddress = socket.localAddress.hostAddress ?: "0.0.0.0"

        Log.i(TAG, "TCP reconnected to $addr:$port from $localAddress:$actualLocalPort")

        // Restart the receive loop
        Thread({ tcpReceiveLoop() }, "SIP-TCP-Recv").start()

        // Reset the latch so send() can again check connection state
        tcpConnected = CountDownLatch(0) // already connected

        // Notify listener of the reconnection
        listener?.onTransportError("TCP_RECONNECTED")
    }
}
