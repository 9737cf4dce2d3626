/*
 * Builds JSON status payloads and posts them with a Bearer header to a caller-supplied URL. Status
 * changes and heartbeats go through sendWithRetry, which returns at once and posts on a new
 * background thread, pausing between attempts. The offline notice is posted on the calling thread,
 * using its own short-timeout client and a single attempt. Failures are only logged and never
 * thrown to the caller.
 */
package com.zaldevel.helixphone.services

import android.util.Log
import com.google.gson.Gson
import com.zaldevel.helixphone.models.UserPresenceStatus
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends status change webhooks.
 * POST to a configurable URL with Bearer auth.
 */
class WebhookService(
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build(),
    private val gson: Gson = Gson()
) {
    companion object {
        private const val TAG = "WebhookService"
        /**
         * Counts retries after the first attempt, so the default gives three attempts in all.
         */
        private const val MAX_RETRIES = 2
        private const val RETRY_DELAY_MS = 1000L
    }

    /**
     * Gson's default settings leave null fields out of the JSON, so call details that are not
     * passed are absent from the body.
     */
    fun sendStatusWebhook(
        url: String,
        apiKey: String,
        status: UserPresenceStatus,
        direction: String? = null,
        remoteNumber: String? = null,
        remoteName: String? = null,
        callId: String? = null,
        extension: String? = null,
        duration: Int? = null
    ) {
        val payload = WebhookPayload(
            event = "status_change",
            status = status.webhookValue,
            direction = direction,
            remote_number = remoteNumber,
            remote_name = remoteName,
            extension = extension,
            call_id = callId,
            duration = duration
        )
        sendWithRetry(url, apiKey, payload)
    }

    /**
     * Send a heartbeat status ping (single retry).
     */
    fun sendHeartbeat(
        url: String,
        apiKey: String,
        status: UserPresenceStatus,
        extension: String?
    ) {
        val payload = WebhookPayload(
            event = "heartbeat",
            status = status.webhookValue,
            extension = extension
        )
        // One retry means at most two attempts, one second apart.
        sendWithRetry(url, apiKey, payload, maxRetries = 1)
    }

    /**
     * Send offline notification synchronously with minimal timeout (best-effort).
     */
    fun sendOfflineSync(url: String, apiKey: String, extension: String?) {
        val payload = WebhookPayload(
            event = "status_change",
            status = "offline",
            extension = extension
        )
        // A separate client with 3-second timeouts keeps this blocking call short; the shared
        // 10-second client is not used here.
        val client = OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build()
        try {
            val json = gson.toJson(payload)
            val body = json.toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization", "Bearer $apiKey")
                .build()
            // The response is closed unread because only reaching the server matters, and any
            // exception is logged rather than rethrown.
            client.newCall(request).execute().close()
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send offline webhook: ${e.message}")
        }
    }

    private fun sendWithRetry(url: String, apiKey: String, payload: WebhookPayload, maxRetries: Int = MAX_RETRIES) {
        // A blank URL sends nothing and starts no thread.
        if (url.isBlank()) return
        Thread {
            val json = gson.toJson(payload)
            val body = json.toRequestBody("application/json".toMediaType())

            // Attempts run from 0 to maxRetries inclusive: with maxRetries 2 that is attempts 0, 1
            // and 2, with a one-second sleep after the first two only.
            for (attempt in 0..maxRetries) {
                try {
                    val request = Request.Builder()
                        .url(url)
                        .post(body)
                        .addHeader("Authorization", "Bearer $apiKey")
                        .build()

                    val response = okHttpClient.newCall(request).execute()
                    val code = response.code
                    response.close()

                    // Any non-2xx code counts as a failure and falls through to the next attempt.
                    if (response.isSuccessful) {
                        Log.d(TAG, "Webhook sent: ${payload.event} / ${payload.status}")
                        return@Thread
                    }

                    Log.w(TAG, "Webhook failed ($code), attempt ${attempt + 1}")
                } catch (e: Exception) {
                    Log.w(TAG, "Webhook error, attempt ${attempt + 1}: ${e.javaClass.simpleName}: ${e.message}")
                }

                if (attempt < maxRetries) {
                    Thread.sleep(RETRY_DELAY_MS)
                }
            }
            Log.e(TAG, "Webhook failed after ${maxRetries + 1} attempts: ${payload.event}")
        }.start()
    }

    /**
     * The timestamp is fixed when the payload is built, so every retry of the same payload carries
     * the same time.
     */
    data class WebhookPayload(
        val event: String,
        val status: String,
        val direction: String? = null,
        val remote_number: String? = null,
        val remote_name: String? = null,
        val extension: String? = null,
        val call_id: String? = null,
        val timestamp: String = Instant.now().toString(),
        val duration: Int? = null
    )
}
