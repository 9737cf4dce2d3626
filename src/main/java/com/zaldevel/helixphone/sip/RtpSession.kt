package com.zaldevel.helixphone.sip

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * RTP media session handler.
 * Passes audio directly without quality processing.
 */
class RtpSession(
    val localPort: Int,
    @Volatile var codecPayloadType: Int = 0 // 0 = PCMU; the remote answer's codec replaces it
) {
    companion object {
        private const val TAG = "RtpSession"
        private const val RTP_VERSION = 2
        private const val RTP_HEADER_SIZE = 12
        private const val SAMPLES_PER_PACKET = 160 // 20ms at 8kHz
        private const val TIMESTAMP_INCREMENT = 160

        // RFC 2833 DTMF payload type
        private const val DTMF_PAYLOAD_TYPE = 101
    }

    private var socket: DatagramSocket? = null
    private val running = AtomicBoolean(false)
    private val sequenceNumber = AtomicInteger(0)
    private val ssrc = (Math.random() * Int.MAX_VALUE).toInt()
    private val timestamp = AtomicLong(0L)
    /** Timestamp of the last telephone-event reported; its repeated end packets share it. */
    private var lastDtmfTimestamp: Int? = null

    var remoteAddress: InetAddress? = null
    var remotePort: Int = 0

    /**
     * Learn the remote address from the first RTP packet when none is set. Defaults to true.
     * Packets from any other source than the remote are dropped.
     */
    var acceptRtpFromAny: Boolean = true

    /** Callback for decoded incoming audio samples */
    var onAudioReceived: ((ShortArray) -> Unit)? = null

    /** Callback for DTMF received via RFC 2833 RTP events (digit char) */
    var onDtmfReceived: ((Char) -> Unit)? = null

    /** Raw outbound PCM callback (before encoding to ulaw/alaw) */
    var onRawLocalAudio: ((ShortArray) -> Unit)? = null

    /** Raw decoded incoming PCM callback (after decoding) */
    var onRawRemoteAudio: ((ShortArray) -> Unit)? = null

    /** Secondary session associated with this one */
    var secondarySession: RtpSession? = null

    // NAT punch thread controls
    private val realAudioStarted = AtomicBoolean(false)

    @Throws(SocketException::class)
    fun start() {
        if (running.get()) return

        socket = DatagramSocket(localPort).apply {
            soTimeout = 50
            receiveBufferSize = 65536
            sendBufferSize = 65536
        }
        running.set(true)

        // Random initial sequence number and timestamp
        sequenceNumber.set((Math.random() * 0xFFFF).toInt())
        timestamp.set((Math.random() * Long.MAX_VALUE / 2).toLong())

        // Start receive thread
        Thread({ receiveLoop() }, "RTP-Recv-$localPort").start()

        // Continuously send small packets until we receive our first real RTP packet.
        // This punches through NAT and registers us on the far-end symmetric RTP.
        // Stops when real audio starts flowing or session stops.
        realAudioStarted.set(false)
        if (remoteAddress != null && remotePort > 0) {
            Thread({
                try {
                    val silence = ShortArray(SAMPLES_PER_PACKET) // 20ms silence
                    var attempts = 0
                    // Keep punching until real audio arrives (up to 5 seconds)
                    while (attempts < 250 && running.get() && !realAudioStarted.get()) {
                        sendAudio(silence)
                        Thread.sleep(20)
                        attempts++
                    }
                    Log.d(TAG, "NAT keepalive ended (realAudio=${realAudioStarted.get()}, running=${running.get()})")
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to send NAT keepalive silence: ${e.message}")
                }
            }, "RTP-NAT-Punch-$localPort").start()
        }

        Log.i(TAG, "RTP session started on port $localPort")
    }

    /** Call this when real audio starts to stop the NAT punch loop */
    fun notifyRealAudioStarted() {
        realAudioStarted.set(true)
    }

    fun stop() {
        realAudioStarted.set(true) // Stop any ongoing keepalive
        running.set(false)
        try {
            socket?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Error closing RTP socket: ${e.message}")
        }
        socket = null
        Log.i(TAG, "RTP session stopped")
    }

    /** Send raw PCM audio samples to remote via RTP */
    fun sendAudio(pcmSamples: ShortArray) {
        if (!running.get() || remoteAddress == null) return

        // Encode to G.711
        val encoded = when (codecPayloadType) {
            0 -> G711Codec.encodeMulaw(pcmSamples)
            8 -> G711Codec.encodeAlaw(pcmSamples)
            else -> G711Codec.encodeMulaw(pcmSamples)
        }

        // Notify raw (unprocessed) local audio listeners
        onRawLocalAudio?.invoke(pcmSamples)

        // Build RTP packet
        val packet = buildRtpPacket(codecPayloadType, marker = false, payload = encoded)
        timestamp.addAndGet(TIMESTAMP_INCREMENT.toLong())

        // Send
        try {
            val dp = DatagramPacket(packet, packet.size, remoteAddress, remotePort)
            socket?.send(dp)
        } catch (e: Exception) {
            if (running.get()) {
                Log.w(TAG, "Error sending RTP: ${e.message}")
            }
        }
    }

    /**
     * Send an RFC 2833 DTMF event via the actual RTP stream.
     * Sends the end event multiple times per RFC 2833 recommendation.
     */
    fun sendDtmf(digit: Char, durationMs: Int = 160) {
        if (!running.get() || remoteAddress == null) return

        val event = when (digit) {
            in '0'..'9' -> digit - '0'
            '*' -> 10
            '#' -> 11
            'A' -> 12
            'B' -> 13
            'C' -> 14
            'D' -> 15
            else -> return
        }

        Thread({
            val samplesTotal = durationMs * 8 // 8kHz sample rate
            val intervalMs = 20
            val packetCount = durationMs / intervalMs

            try {
                val dtmfTimestamp = timestamp.get()

                for (i in 0 until packetCount) {
                    val currentDuration = (i + 1) * (intervalMs * 8)
                    val isEnd = (i == packetCount - 1)
                    val duration = if (currentDuration > samplesTotal) samplesTotal else currentDuration

                    val payload = byteArrayOf(
                        event.toByte(),
                        if (isEnd) ((1 shl 7) or 10).toByte() else 10.toByte(), // E=1 on last, volume=10
                        ((duration shr 8) and 0xFF).toByte(),
                        (duration and 0xFF).toByte()
                    )

                    val hasMarker = (i == 0)
                    val packet = buildRtpPacket(DTMF_PAYLOAD_TYPE, hasMarker, payload, dtmfTimestamp)

                    val dp = DatagramPacket(packet, packet.size, remoteAddress, remotePort)
                    socket?.send(dp)

                    if (isEnd) {
                        // Send end packet 3 times per RFC 2833
                        for (j in 0 until 2) {
                            socket?.send(DatagramPacket(packet, packet.size, remoteAddress, remotePort))
                            Thread.sleep(20)
                        }
                    } else {
                        Thread.sleep(20)
                    }
                }
                timestamp.addAndGet(samplesTotal.toLong())
            } catch (e: Exception) {
                Log.w(TAG, "Error sending DTMF: ${e.message}")
            }
        }, "DTMF-Send").start()
    }

    /** Receive loop - runs in background thread */
    private fun receiveLoop() {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)

        while (running.get()) {
            try {
                // No socket left means the session was stopped
                val currentSocket = socket ?: break
                currentSocket.receive(packet)
                if (acceptRtpFromAny && remoteAddress == null) {
                    remoteAddress = packet.address
                    remotePort = packet.port
                    Log.i(TAG, "RTP: Learned remote address $remoteAddress:$remotePort")
                }
                if (packet.address != remoteAddress || packet.port != remotePort) continue
                if (packet.length < RTP_HEADER_SIZE) continue

                val data = packet.data
                val version = (data[0].toInt() shr 6) and 0x03
                if (version != RTP_VERSION) continue

                val pt = data[1].toInt() and 0x7F

                // Calculate CSRC count
                val cc = (data[0].toInt() and 0x0F)
                val headerLen = RTP_HEADER_SIZE + cc * 4

                if (packet.length <= headerLen) continue

                val payloadSize = packet.length - headerLen

                when (pt) {
                    0 -> {
                        // Decode G.711 mu-law to PCM (table-based, fast)
                        val pcm = G711Codec.decodeMulawFast(data, headerLen, payloadSize)
                        // Notify raw (unprocessed) audio listeners
                        onRawRemoteAudio?.invoke(pcm)
                        // Deliver the original (unmodified) audio to the call
                        onAudioReceived?.invoke(pcm)
                    }
                    8 -> {
                        // Decode G.711 A-law to PCM (table-based, fast)
                        val pcm = G711Codec.decodeAlawFast(data, headerLen, payloadSize)
                        onRawRemoteAudio?.invoke(pcm)
                        onAudioReceived?.invoke(pcm)
                    }
                    DTMF_PAYLOAD_TYPE -> {
                        // RFC 2833 RTP telephone-event
                        if (payloadSize >= 4) {
                            val event = data[headerLen].toInt() and 0xFF
                            val endBit = (data[headerLen + 1].toInt() and 0x80) != 0
                            val eventTimestamp = ByteBuffer.wrap(data, 4, 4).int
                            if (endBit && eventTimestamp != lastDtmfTimestamp) {
                                lastDtmfTimestamp = eventTimestamp
                                val digit = when (event) {
                                    in 0..9 -> ('0' + event)
                                    10 -> '*'
                                    11 -> '#'
                                    in 12..15 -> ('A' + (event - 12))
                                    else -> null
                                }
                                if (digit != null) {
                                    onDtmfReceived?.invoke(digit)
                                }
                            }
                        }
                    }
                }
            } catch (e: SocketTimeoutException) {
                // Normal timeout, continue
            } catch (e: Exception) {
                if (running.get()) {
                    Log.w(TAG, "RTP receive error: ${e.message}")
                }
            }
        }
    }

    /** Build an RTP packet with the given payload type and optional custom timestamp */
    private fun buildRtpPacket(
        pt: Int,
        marker: Boolean,
        payload: ByteArray,
        customTimestamp: Long? = null
    ): ByteArray {
        val packet = ByteBuffer.allocate(RTP_HEADER_SIZE + payload.size)

        // Byte 0: V=2, P=0, X=0, CC=0
        packet.put((RTP_VERSION shl 6).toByte())

        // Byte 1: M bit + PT
        val mByte = (pt or (if (marker) 0x80 else 0x00))
        packet.put(mByte.toByte())

        // Bytes 2-3: Sequence number
        packet.putShort((sequenceNumber.getAndIncrement() and 0xFFFF).toShort())

        // Bytes 4-7: Timestamp
        packet.putInt((customTimestamp ?: timestamp.get()).toInt())

        // Bytes 8-11: SSRC
        packet.putInt(ssrc)

        // Payload
        packet.put(payload)

        return packet.array()
    }

    /**
     * Mix two PCM audio streams together.
     */
    fun mixAudio(samples1: ShortArray, samples2: ShortArray): ShortArray {
        val maxLen = maxOf(samples1.size, samples2.size)
        val mixed = ShortArray(maxLen)
        for (i in 0 until maxLen) {
            val s1 = if (i < samples1.size) samples1[i].toDouble() else 0.0
            val s2 = if (i < samples2.size) samples2[i].toDouble() else 0.0
            // Simple mixing with headroom (0.7 to avoid clipping)
            mixed[i] = ((s1 * 0.7).toInt() + (s2 * 0.7).toInt()).coerceIn(-32768, 32767).toShort()
        }
        return mixed
    }
}
