package com.zaldevel.helixphone.sip

import java.util.Locale

/**
 * Represents a parsed SIP URI.
 * Format: sip:user@host[:port][;transport=...]
 * Also supports: sips:user@host:port
 */
data class SipUri(
    val scheme: String = "sip",  // "sip" or "sips"
    val user: String? = null,
    val host: String,
    val port: Int? = null,
    val transport: String? = null,
) {
    override fun toString(): String = buildString {
        append("$scheme:")
        if (user != null) append("$user@")
        append(host)
        // Port 5060 is left out for sip, so parsing the output gives port null rather than 5060;
        // sips keeps it, as its default port is 5061.
        if (port != null && (port != 5060 || scheme == "sips")) append(":$port")
        if (transport != null) append(";transport=$transport")
    }

    companion object {
        /**
         * Parse a SIP URI string into a SipUri object.
         * Handles: sip:user@host:port, <sip:user@host>, etc.
         */
        fun parse(input: String): SipUri {
            // Strip angle brackets if present: <sip:user@host> → sip:user@host
            val cleaned = input.trim()
                .let { if (it.startsWith("<")) it.substringAfter("<").substringBefore(">") else it }

            // Strip scheme prefix
            val scheme = if (cleaned.startsWith("sips:")) "sips" else "sip"
            // Input with no scheme prefix is treated as sip, e.g. "alice@host" gives scheme "sip".
            val withoutScheme = cleaned
                .removePrefix("sips:")
                .removePrefix("sip:")

            // Split off URI parameters: ...;transport=tcp
            val params = if (";" in withoutScheme) withoutScheme.substringAfter(";") else null
            val hostPart = withoutScheme.substringBefore(";")

            // Parse user@host:port
            val (userPart, hostAndPort) = if ("@" in hostPart) {
                // The split is at the first '@', so "a@b@c" gives user "a" and host "b@c".
                val user = hostPart.substringBefore("@")
                val rest = hostPart.substringAfter("@")
                user to rest
            } else {
                null to hostPart
            }

            val host: String
            val port: Int?

            if (hostAndPort.startsWith("[")) {
                // A bracketed IPv6 literal keeps its colons and brackets; the port follows "]:"
                host = hostAndPort.substringBefore("]") + "]"
                port = hostAndPort.substringAfter("]", "").removePrefix(":").toIntOrNull()
            } else if (":" in hostAndPort) {
                host = hostAndPort.substringBefore(":")
                // A port that is not a number becomes null while the host is kept, e.g. "host:abc"
                // gives host "host" and port null.
                port = hostAndPort.substringAfter(":")
                    .toIntOrNull()
            } else {
                host = hostAndPort
                port = null
            }

            // The last transport parameter wins; the key is matched case-insensitively
            var transportPart: String? = null
            if (params != null) {
                for (param in params.split(";")) {
                    val pair = param.split("=", limit = 2)
                    if (pair.size == 2 && pair[0].trim().lowercase(Locale.ROOT) == "transport") {
                        // The value keeps its case, e.g. "transport=TCP" gives "TCP".
                        transportPart = pair[1].trim()
                    }
                }
            }

            return SipUri(
                scheme = scheme,
                user = userPart,
                host = host,
                port = port,
                transport = transportPart,
            )
        }
    }
}
