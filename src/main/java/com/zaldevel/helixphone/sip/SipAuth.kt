package com.zaldevel.helixphone.sip

import java.security.MessageDigest
import java.util.UUID

/**
 * HTTP Digest authentication (RFC 2617) for SIP: parses a WWW-Authenticate / Proxy-Authenticate
 * challenge and builds the matching Authorization value.
 */
object SipAuth {

    data class DigestChallenge(
        val realm: String,
        val nonce: String,
        val algorithm: String = "MD5",
        val qop: String? = null,
        val opaque: String? = null
    )

    /** Returns null when the header is not a Digest challenge or lacks realm or nonce. */
    fun parseChallenge(header: String): DigestChallenge? {
        val trimmed = header.trim()
        if (!trimmed.startsWith("Digest", ignoreCase = true)) return null
        val params = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^\s,]+))""")
            .findAll(trimmed.substring(6))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val realm = params["realm"] ?: return null
        val nonce = params["nonce"] ?: return null
        return DigestChallenge(realm, nonce, params["algorithm"] ?: "MD5", params["qop"], params["opaque"])
    }

    /** With qop "auth" offered, the response uses a fresh cnonce and nc 00000001. */
    fun createAuthorizationHeader(
        challenge: DigestChallenge,
        username: String,
        password: String,
        method: String,
        uri: String,
        cnonce: String = UUID.randomUUID().toString().replace("-", "").take(16)
    ): String {
        val ha1 = md5("$username:${challenge.realm}:$password")
        val ha2 = md5("$method:$uri")
        val useQop = challenge.qop?.split(",")?.any { it.trim() == "auth" } == true
        val nc = "00000001"
        val response = if (useQop) md5("$ha1:${challenge.nonce}:$nc:$cnonce:auth:$ha2")
        else md5("$ha1:${challenge.nonce}:$ha2")
        return buildString {
            append("Digest username=\"$username\", realm=\"${challenge.realm}\", nonce=\"${challenge.nonce}\", ")
            append("uri=\"$uri\", response=\"$response\", algorithm=${challenge.algorithm}")
            if (useQop) append(", qop=auth, nc=$nc, cnonce=\"$cnonce\"")
            challenge.opaque?.let { append(", opaque=\"$it\"") }
        }
    }

    private fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
