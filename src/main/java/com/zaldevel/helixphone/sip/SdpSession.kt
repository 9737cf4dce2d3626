/*
 * Builds and reads SDP session descriptions for audio calls. An SdpSession holds an origin, a
 * connection address and a list of media sections. encode writes them as CRLF-terminated lines in
 * a fixed order, and createOffer assembles a single audio section offering PCMU, PCMA and
 * telephone-event. parse walks the text line by line, keeping the per-media state in local
 * variables. It emits a section through flushMedia whenever a new m= line starts and once more at
 * the end, so every a= and c= line is attached to the most recent m= line.
 */
package com.zaldevel.helixphone.sip

data class SdpSession(
    val version: Int = 0,
    val origin: SdpOrigin,
    val sessionName: String = "HelixPhone",
    val connectionAddress: String,
    val media: List<SdpMedia>
) {
    /**
     * Session lines come first. Each media section then gets an m= line listing payload types in
     * formats order, one rtpmap per format, an fmtp only when one is set, an optional ptime and
     * the direction. For example, the default offer on port 4000 yields "m=audio 4000 RTP/AVP 0 8
     * 101".
     */
    fun encode(): String = buildString {
        append("v=$version\r\n")
        append("o=${origin.encode()}\r\n")
        append("s=$sessionName\r\n")
        append("c=IN IP4 $connectionAddress\r\n")
        // In SDP, t=0 0 marks the session as unbounded in time.
        append("t=0 0\r\n")
        media.forEach { m ->
            val payloadList = m.formats.joinToString(" ") { it.payloadType.toString() }
            append("m=${m.mediaType} ${m.port} ${m.protocol} $payloadList\r\n")
            m.formats.forEach { fmt ->
                append("a=rtpmap:${fmt.payloadType} ${fmt.encodingName}/${fmt.clockRate}\r\n")
                if (fmt.fmtp != null) {
                    append("a=fmtp:${fmt.payloadType} ${fmt.fmtp}\r\n")
                }
            }
            if (m.ptime != null) append("a=ptime:${m.ptime}\r\n")
            append("a=${m.direction.sdpValue}\r\n")
        }
    }

    companion object {
        val PCMU = SdpMediaFormat(0, "PCMU", 8000)
        val PCMA = SdpMediaFormat(8, "PCMA", 8000)
        val TELEPHONE_EVENT = SdpMediaFormat(101, "telephone-event", 8000, "0-16")

        /**
         * The session ID is the current time in milliseconds, so offers made in different
         * milliseconds differ. The same local address goes into both o= and c=.
         */
        fun createOffer(
            localAddress: String,
            rtpPort: Int,
            direction: SdpDirection = SdpDirection.SEND_RECV
        ): SdpSession {
            return SdpSession(
                origin = SdpOrigin(
                    username = "helixphone",
                    sessionId = System.currentTimeMillis().toString(),
                    sessionVersion = 1,
                    address = localAddress
                ),
                connectionAddress = localAddress,
                media = listOf(
                    SdpMedia(
                        mediaType = "audio",
                        port = rtpPort,
                        protocol = "RTP/AVP",
                        formats = listOf(PCMU, PCMA, TELEPHONE_EVENT),
                        direction = direction,
                        ptime = 20
                    )
                )
            )
        }

        fun parse(sdpText: String): SdpSession {
            // Splitting on either CRLF or bare LF accepts both line endings. Blank lines left by
            // trimming or splitting are dropped by the length check below.
            val lines = sdpText.trim().split("\r\n", "\n")
            // These defaults survive when the text has no usable o= or c= line.
            var origin = SdpOrigin("helixphone", "0", 0, "0.0.0.0")
            val mediaList = mutableListOf<SdpMedia>()
            var connAddr = "0.0.0.0"
            var sessionName = "-"

            var currentMediaType: String? = null
            var currentPort = 0
            var currentProtocol = "RTP/AVP"
            var currentPayloadTypes: List<Int> = emptyList()
            val currentFormats = mutableListOf<SdpMediaFormat>()
            var currentDirection = SdpDirection.SEND_RECV
            var currentPtime: Int? = null
            var currentConn: String? = null

            // Emits the media section collected so far and resets the per-media state
            fun flushMedia() {
                // On the first m= line nothing has been collected yet, so this call only resets
                // state. currentMediaType is never set back to null, so after the first m= every
                // c= line is treated as media-level.
                if (currentMediaType != null) {
                    // The first audio section's own c= line overrides the session's
                    if (currentMediaType == "audio" && mediaList.none { it.mediaType == "audio" }) currentConn?.let { connAddr = it }
                    val formatByPt = currentFormats.associateBy { it.payloadType }
                    // Formats follow the m= line order. A payload type without an rtpmap becomes
                    // PCMU for 0, PCMA for 8, and an "unknown" 8000 Hz entry otherwise. An rtpmap
                    // whose type is not on the m= line is dropped.
                    val resolvedFormats = currentPayloadTypes.mapNotNull { pt ->
                        formatByPt[pt] ?: when (pt) {
                            0 -> PCMU
                            8 -> PCMA
                            else -> SdpMediaFormat(pt, "unknown", 8000)
                        }
                    }
                    mediaList.add(
                        SdpMedia(
                            mediaType = currentMediaType!!,
                            port = currentPort,
                            protocol = currentProtocol,
                            formats = resolvedFormats,
                            direction = currentDirection,
                            ptime = currentPtime
                        )
                    )
                }
                currentFormats.clear()
                currentDirection = SdpDirection.SEND_RECV
                currentPtime = null
                currentConn = null
            }

            for (line in lines) {
                // Skips any line not of the form "x=", such as blank lines.
                if (line.length < 2 || line[1] != '=') continue
                val type = line[0]
                val value = line.substring(2)
                when (type) {
                    'o' -> {
                        val parts = value.split(" ")
                        if (parts.size >= 6) {
                            // Field 5 is the address, after username, session ID, version, network
                            // type and address type. A non-numeric version becomes 0, and fewer
                            // than six fields keep the previous origin.
                            origin = SdpOrigin(parts[0], parts[1], parts[2].toIntOrNull() ?: 0, parts[5])
                        }
                    }
                    's' -> sessionName = value
                    'c' -> {
                        // Takes the last token, so "IN IP4 host" gives "host".
                        val addr = value.split(" ").lastOrNull() ?: "0.0.0.0"
                        // A c= line before the first m= sets the session connection address; one in a
                        // media section applies to that section.
                        if (currentMediaType == null) connAddr = addr else currentConn = addr
                    }
                    'm' -> {
                        flushMedia()
                        val parts = value.split(" ")
                        currentMediaType = parts.getOrNull(0)
                        currentPort = parts.getOrNull(1)?.toIntOrNull() ?: 0
                        currentProtocol = parts.getOrNull(2) ?: "RTP/AVP"
                        // Tokens after the protocol are payload types, and non-numeric ones are
                        // skipped.
                        currentPayloadTypes = parts.drop(3).mapNotNull { it.toIntOrNull() }
                    }
                    'a' -> {
                        when {
                            value.startsWith("rtpmap:") -> {
                                val content = value.substringAfter("rtpmap:")
                                // This continue moves to the next line of the outer for loop,
                                // skipping an rtpmap with no numeric payload type.
                                val pt = content.substringBefore(" ").toIntOrNull() ?: continue
                                val rest = content.substringAfter(" ")
                                val name = rest.substringBefore("/")
                                // For "opus/48000/2" the rate is 48000 and the channel count is
                                // ignored. Without a "/", the whole name fails toIntOrNull, so the
                                // rate falls back to 8000.
                                val rate = rest.substringAfter("/").substringBefore("/").toIntOrNull() ?: 8000
                                val existing = currentFormats.find { it.payloadType == pt }
                                // Keeps an fmtp that arrived before this rtpmap. A repeated rtpmap
                                // for the same type replaces the earlier entry.
                                val fmtp = existing?.fmtp
                                currentFormats.removeAll { it.payloadType == pt }
                                currentFormats.add(SdpMediaFormat(pt, name, rate, fmtp))
                            }
                            value.startsWith("fmtp:") -> {
                                val content = value.substringAfter("fmtp:")
                                val pt = content.substringBefore(" ").toIntOrNull() ?: continue
                                val fmtpValue = content.substringAfter(" ")
                                val existing = currentFormats.find { it.payloadType == pt }
                                if (existing != null) {
                                    currentFormats.remove(existing)
                                    currentFormats.add(existing.copy(fmtp = fmtpValue))
                                } else {
                                    // An fmtp seen before its rtpmap creates a placeholder, which
                                    // a later rtpmap fills in with the real name and rate.
                                    currentFormats.add(SdpMediaFormat(pt, "unknown", 8000, fmtpValue))
                                }
                            }
                            // A non-numeric ptime leaves it null, so no ptime is reported.
                            value.startsWith("ptime:") -> currentPtime = value.substringAfter("ptime:").trim().toIntOrNull()
                            // Attributes other than rtpmap, fmtp, ptime and the four directions
                            // are ignored.
                            value == "sendrecv" || value == "sendonly" || value == "recvonly" || value == "inactive" -> {
                                currentDirection = SdpDirection.fromSdp(value)
                            }
                        }
                    }
                }
            }
            // Emits the last media section, which no following m= line would flush.
            flushMedia()
            // The version is not read from v= and stays at its default of 0.
            return SdpSession(
                origin = origin,
                sessionName = sessionName,
                connectionAddress = connAddr,
                media = mediaList
            )
        }
    }
}
