/*
 * Provides test doubles for the network and audio sides of a call. waitFor polls a condition while
 * advancing Robolectric's main looper, so posted work completes during the wait. SipPeer reads SIP
 * from the app on a daemon thread into a queue, and the test thread takes messages with next,
 * request or response and answers with reply or sendRequest. RtpPeer sends hand-built RTP packets
 * and stores every datagram it receives. fakeMicrophone and SpeakerShadow replace AudioRecord
 * input and AudioTrack output.
 */
package com.zaldevel.helixphone

import android.media.AudioTrack
import com.zaldevel.helixphone.sip.SipMessage
import java.io.Closeable
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper

val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

/**
 * The condition is checked before any sleep, so one that already holds returns at once. Otherwise
 * each round sleeps about 20 ms and then runs 20 ms of main-looper work. After timeoutMs it throws
 * AssertionError naming what.
 */
fun waitFor(what: String, timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
        // Work posted to the main thread (view models, services' callbacks) runs here, on a clock
        // that keeps pace with the wait
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
    }
}

/**
 * The server's or the remote party's side of SIP, on a loopback UDP socket or a TCP listener that
 * takes the app's one connection. It remembers where the app sends from and answers there.
 */
class SipPeer(val transport: String = "UDP") : Closeable {
    /**
     * Port 0 binds any free port. The transport must be "UDP" or "TCP", because with any other
     * value both sockets are null and reading port throws.
     */
    private val udp = if (transport == "UDP") DatagramSocket(0, loopback) else null
    /**
     * A backlog of one suits the single connection the app opens.
     */
    private val listener = if (transport == "TCP") ServerSocket(0, 1, loopback) else null
    val port = udp?.localPort ?: listener!!.localPort
    /**
     * Filled by the reader thread and drained by next on the test thread.
     */
    private val inbox = LinkedBlockingQueue<SipMessage>()
    /**
     * Written by the reader thread and read by send on the test thread.
     */
    @Volatile private var app: SocketAddress? = null
    @Volatile private var out: OutputStream? = null
    /**
     * Counts blank UDP datagrams and CRLF pairs that arrive before a TCP message.
     */
    val keepalives = AtomicInteger()

    init {
        // A daemon thread does not keep the JVM alive. It exits when its socket is closed.
        thread(isDaemon = true) { if (udp != null) readUdp(udp) else readTcp() }
    }

    private fun readUdp(socket: DatagramSocket) {
        // The buffer is reused, which works because each packet is turned into a String before the
        // next receive.
        val buf = ByteArray(65535)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try { socket.receive(packet) } catch (_: Exception) { return }
            // The last sender's address becomes the reply address, so a reply before the app's
            // first UDP message has nowhere to go.
            app = packet.socketAddress
            take(String(packet.data, 0, packet.length))
        }
    }

    private fun readTcp() {
        // Only one connection is accepted. A closed listener ends the thread.
        val socket = try { listener!!.accept() } catch (_: Exception) { return }
        out = socket.getOutputStream()
        val input = socket.getInputStream()
        val pending = StringBuilder()
        val buf = ByteArray(65535)
        while (true) {
            // A read failure is treated as end of stream.
            val n = try { input.read(buf) } catch (_: Exception) { -1 }
            if (n < 0) return
            pending.append(String(buf, 0, n))
            while (true) {
                while (pending.startsWith("\r\n")) { keepalives.incrementAndGet(); pending.delete(0, 2) }
                // The headers end at the first blank line, and Content-Length defaults to 0. For
                // example, a blank line at index 100 with length 200 gives a message of 304
                // characters. Parsing waits until that many are pending.
                val end = pending.indexOf("\r\n\r\n")
                if (end < 0) break
                val length = Regex("(?i)content-length:\\s*(\\d+)").find(pending.substring(0, end))?.groupValues?.get(1)?.toInt() ?: 0
                if (pending.length < end + 4 + length) break
                inbox.add(SipMessage.parse(pending.substring(0, end + 4 + length)))
                pending.delete(0, end + 4 + length)
            }
        }
    }

    private fun take(text: String) {
        // A blank UDP datagram counts as a keepalive. Anything else is parsed as SIP.
        if (text.isBlank()) keepalives.incrementAndGet() else inbox.add(SipMessage.parse(text))
    }

    /**
     * Holds messages that arrived but did not match, in arrival order. It is touched only on the
     * caller's thread.
     */
    private val skipped = mutableListOf<SipMessage>()

    /** The oldest message that matches; others are kept for later calls. Fails after the timeout. */
    fun next(timeoutMs: Long = 5_000, what: String = "message", match: (SipMessage) -> Boolean): SipMessage {
        // Earlier unmatched messages are searched first, so the oldest match wins.
        skipped.firstOrNull(match)?.let { skipped.remove(it); return it }
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            // Once time has run out, poll(0) still returns messages already queued, so a late
            // check drains the queue before failing.
            val msg = inbox.poll(maxOf(left, 0), TimeUnit.MILLISECONDS) ?: throw AssertionError("no $what within $timeoutMs ms")
            if (match(msg)) return msg
            skipped.add(msg)
        }
    }

    /**
     * A null callId matches any dialog.
     */
    fun request(method: String, timeoutMs: Long = 5_000, callId: String? = null) =
        next(timeoutMs, method) { it.isRequest && it.method == method && (callId == null || it.callId == callId) }

    /**
     * Matches on the CSeq method, such as a 486 answering an INVITE.
     */
    fun response(code: Int, method: String) =
        next(what = "$code to $method") { !it.isRequest && it.statusCode == code && it.cseqMethod == method }

    fun send(msg: SipMessage) {
        val bytes = msg.encode()
        // UDP goes to the app's last sending address, while TCP writes to the accepted connection.
        udp?.send(DatagramPacket(bytes, bytes.size, app)) ?: out!!.apply { write(bytes); flush() }
    }

    /** Answers a request of the app's; a response that opens a dialog gets the tag "peer". */
    fun reply(request: SipMessage, code: Int, reason: String, body: String = "", vararg headers: Pair<String, String>): SipMessage {
        val response = SipMessage.createResponse(request, code, reason)
        // Only a request without a To tag, one that opens a dialog, gets the tag "peer". In-dialog
        // requests keep their To header.
        if (request.toTag == null) response.setHeader("To", "${request.to};tag=peer")
        headers.forEach { (name, value) -> response.addHeader(name, value) }
        // Every non-empty reply body is labelled as SDP.
        if (body.isNotEmpty()) response.addHeader("Content-Type", "application/sdp")
        response.body = body
        send(response)
        return response
    }

    /** A request of the remote party's to the app, in the dialog [callId]. */
    fun sendRequest(method: String, callId: String, cseq: Int, body: String = "", fromTag: String = "caller",
                    toTag: String? = null, vararg headers: Pair<String, String>): SipMessage {
        val msg = SipMessage.createRequest(method, "sip:alice@127.0.0.1", "sip:1001@127.0.0.1", "sip:alice@127.0.0.1",
            callId, cseq, "127.0.0.1", port, transport, fromTag)
        // A toTag makes this an in-dialog request from the remote party.
        if (toTag != null) msg.setHeader("To", "<sip:alice@127.0.0.1>;tag=$toTag")
        msg.addHeader("Contact", "<sip:1001@127.0.0.1:$port>")
        headers.forEach { (name, value) -> msg.addHeader(name, value) }
        // A body that starts with "v=" is labelled SDP, and any other body message/sipfrag.
        if (body.isNotEmpty()) msg.addHeader("Content-Type", if (body.startsWith("v=")) "application/sdp" else "message/sipfrag")
        msg.body = body
        send(msg)
        return msg
    }

    override fun close() {
        udp?.close()
        listener?.close()
        out?.close()
    }
}

/** The remote party's media: an RTP socket that sends a tone in G.711 and keeps what it gets. */
class RtpPeer : Closeable {
    /**
     * The socket binds a free loopback port, which sdp advertises.
     */
    val socket = DatagramSocket(0, loopback)
    val port = socket.localPort
    val received = ConcurrentLinkedQueue<ByteArray>()

    init {
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (_: Exception) { return@thread }
                // The buffer is reused, so each packet is copied out at its own length.
                received.add(buf.copyOf(packet.length))
            }
        }
    }

    /**
     * Offers PCMU as payload 0 and telephone-event as 101 on this socket's port. The direction
     * argument becomes the a= line.
     */
    fun sdp(direction: String = "sendrecv") = "v=0\r\no=peer 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" +
        "m=audio $port RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\na=$direction\r\n"

    /**
     * Builds a 12-byte RTP header: version 2 with no padding, extension or CSRCs, then the payload
     * type, the sequence number, a timestamp and a fixed SSRC. The timestamp defaults to 160 per
     * packet, so seq 3 gives 480.
     */
    fun send(toPort: Int, payloadType: Int, payload: ByteArray, seq: Int = 1, timestamp: Int = seq * 160) {
        val packet = ByteBuffer.allocate(12 + payload.size)
            .put(0x80.toByte()).put(payloadType.toByte())
            .putShort(seq.toShort()).putInt(timestamp).putInt(0x1234).put(payload).array()
        socket.send(DatagramPacket(packet, packet.size, loopback, toPort))
    }

    /** Payloads of the audio packets received (payload type 0 or 8). */
    fun audioPayloads(): List<ByteArray> =
        received.filter { (it[1].toInt() and 0x7F) in listOf(0, 8) }.map { it.copyOfRange(12, it.size) }

    override fun close() = socket.close()
}

/** The microphone: 20 ms frames of a square wave of amplitude [level], paced like a real device. */
fun fakeMicrophone(level: Short = 8000) {
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // The sleep paces reads at one 20 ms frame each, as the comment above states.
            Thread.sleep(20)
            // Ten samples at +level, then ten at -level, repeating by index within each read.
            // Samples 0 to 9 are 8000 and 10 to 19 are -8000 by default.
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (i / 10 % 2 == 0) level else (-level).toShort()
            return sizeInShorts
        }
    })
}

/** The speaker: keeps every sample the app plays through AudioTrack.write(short[]). */
@Implements(AudioTrack::class)
class SpeakerShadow : ShadowAudioTrack() {
    companion object {
        /**
         * Shared by every instance and kept across tests until tearDown clears it.
         */
        val played = ConcurrentLinkedQueue<Short>()
    }

    /**
     * Robolectric calls this in place of the native short-array write. Returning sizeInShorts
     * reports every sample as written.
     */
    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInShorts) played.add(audioData[offsetInShorts + i])
        return sizeInShorts
    }
}
