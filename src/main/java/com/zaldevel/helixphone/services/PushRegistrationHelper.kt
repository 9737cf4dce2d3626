/*
 * Sends FCM token registration and removal requests to a push relay over HTTP. Each method builds
 * a JSON body with Gson and posts it with OkHttp to the relay's /register or /unregister path,
 * with a bearer Authorization header. The blocking call runs on the IO dispatcher. Errors are
 * logged and swallowed, so callers get neither an exception nor a result.
 */
package com.zaldevel.helixphone.services

import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Helper to register FCM token with the push relay server.
 */
object PushRegistrationHelper {
    private const val TAG = "PushRegistration"

    suspend fun registerToken(
        pushRelayUrl: String,
        apiKey: String,
        fcmToken: String,
        sipUsername: String,
        sipServer: String
    ) {
        withContext(Dispatchers.IO) {
            try {
                // A new client is built on each call, so connections are not pooled across
                // registrations.
                val client = OkHttpClient()
                val json = Gson().toJson(mapOf(
                    "fcm_token" to fcmToken,
                    "sip_username" to sipUsername,
                    "sip_server" to sipServer
                ))

                val request = Request.Builder()
                    .url("${pushRelayUrl.trimEnd('/')}/register")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .addHeader("Authorization", "Bearer $apiKey")
                    .build()

                // execute() blocks until the relay answers. A non-2xx status is logged as a
                // warning and is not thrown.
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    Log.i(TAG, "FCM token registered with push relay")
                } else {
                    Log.w(TAG, "Push relay registration failed: ${response.code}")
                }
                response.close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register with push relay: ${e.message}")
            }
        }
    }

    suspend fun unregisterToken(
        pushRelayUrl: String,
        apiKey: String,
        sipUsername: String,
        sipServer: String
    ) {
        withContext(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val json = Gson().toJson(mapOf(
                    "sip_username" to sipUsername,
                    "sip_server" to sipServer
                ))

                val request = Request.Builder()
                    .url("${pushRelayUrl.trimEnd('/')}/unregister")
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .addHeader("Authorization", "Bearer $apiKey")
                    .build()

                // The response is closed at once without checking its status, so a rejected
                // unregister goes unreported.
                client.newCall(request).execute().close()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to unregister from push relay: ${e.message}")
            }
        }
    }
}
