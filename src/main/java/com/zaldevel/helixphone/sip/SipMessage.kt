/*
 * Parses SIP text into a mutable message that holds a start line, an ordered list of header
 * name/value pairs and a body, and encodes it back to CRLF-delimited bytes. The companion's
 * factory functions build requests and responses, filling in branch, tag and Call-ID values
 * derived from random UUIDs. All header lookups go through getHeaders, which matches names
 * case-insensitively and treats single-letter compact forms as equal to their full names; typed
 * accessors such as callId, cseqNumber and fromTag build on it. Each encode call rewrites
 * Content-Length from the current body, so it changes the header list.
 */
package com.zaldevel.helixphone.sip

import java.util.UUID

/**
 * Lightweight SIP message parser/builder.
 * Handles SIP requests and responses.
 */
class SipMessage {

    // Request line or status line
    var isRequest: Boolean = true
    /**
     * method and requestUri are used only when isRequest is true, and statusCode and reasonPhrase
     * only when it is false; encode and toString pick between them the same way.
     */
    var method: String = ""
    var requestUri: String = ""
    var statusCode: Int = 0
    var reasonPhrase: String = ""

    // Headers (ordered, case-insensitive lookup)
    private val _headers = mutableListOf<Pair<String, String>>()

    // Body
    var body: String = ""

    // Common compact → full header mapping
    companion object {
        /**
         * Keys are lowercase, so callers lowercase a name before looking it up; getHeaders uses
         * this map in both directions.
         */
        private val COMPACT_HEADERS = mapOf(
            "v" to "Via",
            "f" to "From",
            "t" to "To",
            "i" to "Call-ID",
            "m" to "Contact",
            "l" to "Content-Length",
            "c" to "Content-Type",
            "e" to "Content-Encoding",
            "s" to "Subject",
            "k" to "Supported"
        )

        fun parse(data: ByteArray): SipMessage = parse(String(data, Charsets.UTF_8))

        fun parse(text: String): SipMessage {
            val msg = SipMessage()
            // Leading CR/LF characters, such as keep-alive CRLFs sent before a message, are
            // dropped; input that is blank after this throws.
            val trimmed = text.trimStart('\r', '\n')
            if (trimmed.isBlank()) throw IllegalArgumentException("Empty SIP message")

            // Split header section from body at the first blank line
            val separatorIdx = trimmed.indexOf("\r\n\r\n")
            // Only a CRLF CRLF pair is recognised as the separator; without one, the whole text is
            // treated as the head and the body is empty.
            val head = if (separatorIdx >= 0) trimmed.substring(0, separatorIdx) else trimmed
            // Adding 4 skips the four separator characters, so the body starts at its first byte.
            val body = if (separatorIdx >= 0) trimmed.substring(separatorIdx + 4) else ""

            val lines = head.split("\r\n")
            if (lines.isEmpty()) throw IllegalArgumentException("Empty SIP message")

            val firstLine = lines[0]
            // For "SIP/2.0 183 Session Progress", limit 3 gives statusCode 183 and reasonPhrase
            // "Session Progress" with its space kept; a non-numeric code becomes 0.
            if (firstLine.startsWith("SIP/2.0")) {
                // Response: "SIP/2.0 200 OK"
                msg.isRequest = false
                val parts = firstLine.split(" ", limit = 3)
                msg.statusCode = parts.getOrNull(1)?.toIntOrNull() ?: 0
                msg.reasonPhrase = parts.getOrNull(2) ?: ""
            } else {
                // Request: "INVITE sip:user@domain SIP/2.0"
                msg.isRequest = true
                // For "INVITE sip:bob@x SIP/2.0", method is INVITE and requestUri is sip:bob@x;
                // the version token is ignored.
                val parts = firstLine.split(" ", limit = 3)
                msg.method = parts.getOrNull(0) ?: ""
                msg.requestUri = parts.getOrNull(1) ?: ""
            }

            // Parse headers
            for (i in 1 until lines.size) {
                val line = lines[i]
                if (line.isEmpty()) {
                    break
                }
                // Continuation line (starts with space or tab)
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    if (msg._headers.isNotEmpty()) {
                        val last = msg._headers.removeAt(msg._headers.size - 1)
                        msg._headers.add(Pair(last.first, last.second + " " + line.trim()))
                    }
                    continue
                }
                val colonIdx = line.indexOf(':')
                // Lines with no colon, or a colon at index 0, are skipped; names are stored as
                // written, including compact forms, which lookups resolve later.
                if (colonIdx > 0) {
                    val name = line.substring(0, colonIdx).trim()
                    val value = line.substring(colonIdx + 1).trim()
                    msg.addHeader(name, value)
                }
            }

            msg.body = body

            return msg
        }

        /** Generate a unique branch ID */
        fun generateBranch(): String {
            // The branch starts with the RFC 3261 magic cookie "z9hG4bK", followed by the first 16
            // hex characters of a UUID with its dashes removed.
            val uuid = UUID.randomUUID().toString().replace("-", "")
            return "z9hG4bK${uuid.take(16)}"
        }

        /** Generate a unique tag */
        fun generateTag(): String = UUID.randomUUID().toString().replace("-", "").take(8)

        /** Generate a Call-ID */
        fun generateCallId(): String = "${UUID.randomUUID().toString().replace("-", "")}@helixphone"

        /** Build a SIP request */
        fun createRequest(
            method: String,
            requestUri: String,
            from: String,
            to: String,
            callId: String,
            cseqNumber: Int,
            localAddress: String,
            localPort: Int,
            transport: String = "UDP",
            fromTag: String = generateTag()
        ): SipMessage {
            val msg = SipMessage()
            msg.isRequest = true
            msg.method = method
            msg.requestUri = requestUri

            // Each call creates a fresh branch, so every request built here starts a new
            // transaction identifier.
            val branch = generateBranch()
            val transportUpper = transport.uppercase()
            // A transport of "tcp" becomes "TCP" in the Via; rport asks the server to report the
            // source port it saw, as defined in RFC 3581.
            msg.addHeader("Via", "SIP/2.0/$transportUpper $localAddress:$localPort;rport;branch=$branch")
            msg.addHeader("Max-Forwards", "70")
            // from and to are wrapped in angle brackets, so callers pass bare URIs; To gets no tag
            // because the remote side assigns it.
            msg.addHeader("From", "<$from>;tag=$fromTag")
            msg.addHeader("To", "<$to>")
            msg.addHeader("Call-ID", callId)
            // CSeq pairs the number with the method, for example "2 INVITE"; cseqNumber and
            // cseqMethod parse it back.
            msg.addHeader("CSeq", "$cseqNumber $method")
            msg.addHeader("User-Agent", "HelixPhone/1.0")
            msg.addHeader("Allow", "INVITE, ACK, BYE, CANCEL, OPTIONS, NOTIFY, REFER, INFO")

            return msg
        }

        /** Build a SIP response from a request */
        fun createResponse(request: SipMessage, statusCode: Int, reasonPhrase: String): SipMessage {
            val msg = SipMessage()
            msg.isRequest = false
            msg.statusCode = statusCode
            msg.reasonPhrase = reasonPhrase

            // Copy mandatory headers from request
            request.getHeaders("Via").forEach { msg.addHeader("Via", it) }
            request.from?.let { msg.addHeader("From", it) }
            request.to?.let {
                // If the request's To has no tag, a new tag is generated on every call, so two
                // responses built from the same untagged request carry different To tags.
                if (!it.contains("tag=")) {
                    msg.addHeader("To", "$it;tag=${generateTag()}")
                } else {
                    msg.addHeader("To", it)
                }
            }
            request.callId?.let { msg.addHeader("Call-ID", it) }
            request.cseq?.let { msg.addHeader("CSeq", it) }
            msg.addHeader("User-Agent", "HelixPhone/1.0")

            return msg
        }
    }

    /** Add a header (allows duplicates like Via) */
    fun addHeader(name: String, value: String) {
        // Headers are kept in insertion order with duplicates allowed, and encode writes them in
        // that same order.
        _headers.add(Pair(name, value))
    }

    /** Set a header, replacing any existing */
    fun setHeader(name: String, value: String) {
        // Only headers whose names are equal ignoring case are removed, so a compact "l" header
        // stays in place; the new pair goes to the end of the list.
        _headers.removeAll { it.first.equals(name, ignoreCase = true) }
        _headers.add(Pair(name, value))
    }

    /** Get first header value (case-insensitive) */
    fun getHeader(name: String): String? {
        return getHeaders(name).firstOrNull()
    }

    /** Get all header values for a name */
    fun getHeaders(name: String): List<String> {
        // A header matches in three cases: its name equals the query, the query is compact and the
        // header uses the full form, or the header is compact and expands to the query. So both
        // "Call-ID" and "i" lines are returned for either query.
        val compactName = COMPACT_HEADERS[name.lowercase()]
        return _headers.filter {
            it.first.equals(name, ignoreCase = true) ||
            (compactName != null && it.first.equals(compactName, ignoreCase = true)) ||
            COMPACT_HEADERS[it.first.lowercase()]?.equals(name, ignoreCase = true) == true
        }.map { it.second }
    }

    /** Get all headers as a list */
    fun getAllHeaders(): List<Pair<String, String>> = _headers.toList()

    /** Remove all headers with the given name */
    fun removeHeader(name: String) {
        // Like setHeader, this removes only exact name matches ignoring case, not compact aliases.
        _headers.removeAll { it.first.equals(name, ignoreCase = true) }
    }

    // ── Common header accessors ──

    val callId: String? get() = getHeader("Call-ID")
    val cseq: String? get() = getHeader("CSeq")
    /**
     * "  3 INVITE" is trimmed and split on whitespace to give 3; a missing or non-numeric CSeq
     * gives 0.
     */
    val cseqNumber: Int get() = cseq?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.toIntOrNull() ?: 0
    val cseqMethod: String get() = cseq?.trim()?.split(Regex("\\s+"))?.getOrNull(1) ?: ""
    val from: String? get() = getHeader("From")
    val to: String? get() = getHeader("To")
    val via: String? get() = getHeader("Via")
    val contact: String? get() = getHeader("Contact")

    /** Extract tag from From header */
    val fromTag: String? get() = extractParam(from, "tag")

    /** Extract tag from To header */
    val toTag: String? get() = extractParam(to, "tag")

    /** Extract branch from Via header */
    val viaBranch: String? get() = extractParam(via, "branch")

    private fun extractParam(header: String?, param: String): String? {
        if (header == null) return null
        // Parameters are read only after ">", so for "<sip:a@x;foo=1>;tag=abc" any URI parameters
        // are skipped and tag gives "abc"; without brackets, the whole value is searched.
        val params = if (header.contains(">")) header.substringAfter(">") else header
        return params.split(";")
            .firstOrNull { it.trim().startsWith("$param=", ignoreCase = true) }
            ?.substringAfter("=")
            ?.trim()
    }

    /** Encode the SIP message to bytes */
    fun encode(): ByteArray {
        val sb = StringBuilder()

        // Request/status line
        if (isRequest) {
            sb.append("$method $requestUri SIP/2.0\r\n")
        } else {
            sb.append("SIP/2.0 $statusCode $reasonPhrase\r\n")
        }

        // Set Content-Length
        val bodyBytes = body.toByteArray(Charsets.UTF_8)
        // Content-Length counts UTF-8 bytes, not characters. It is set before the header loop so
        // the output includes it, and setHeader moves it to the end of the header list.
        setHeader("Content-Length", bodyBytes.size.toString())

        // Headers
        for ((name, value) in _headers) {
            sb.append("$name: $value\r\n")
        }

        // Blank line + body
        sb.append("\r\n")
        sb.append(body)

        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    /** Build a copy of this message */
    fun copy(): SipMessage {
        // Header pairs are immutable, so copying them gives the copy its own header list that can
        // change independently.
        val copy = SipMessage()
        copy.isRequest = this.isRequest
        copy.method = this.method
        copy.requestUri = this.requestUri
        copy.statusCode = this.statusCode
        copy.reasonPhrase = this.reasonPhrase
        copy.body = this.body
        for ((name, value) in _headers) {
            copy.addHeader(name, value)
        }
        return copy
    }

    override fun toString(): String {
        // Returns only the start-line summary, leaving out the headers and body.
        return if (isRequest) "$method $requestUri" else "SIP/2.0 $statusCode $reasonPhrase"
    }
}
