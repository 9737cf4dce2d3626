/*
 * Handles Firebase Cloud Messaging callbacks in two paths: an "incoming_call" data message becomes
 * an INCOMING_PUSH intent that starts SipForegroundService as a foreground service, and a
 * refreshed token is sent to the push relay. Token registration runs on a coroutine scope owned by
 * this service. That coroutine reads the current SIP settings once and passes them to
 * PushRegistrationHelper. The scope is cancelled when the service is destroyed.
 */
package com.zaldevel.helixphone.services

import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zaldevel.helixphone.data.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Receives FCM push notifications for incoming calls.
 */
class PushNotificationService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PushNotification"

        /** Base URL of the push relay that new tokens are registered with. */
        @Volatile
        var pushRelayUrl = "https://push.relay.example"
    }

    /**
     * SupervisorJob keeps one failed registration coroutine from cancelling the scope, so later
     * token refreshes can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        Log.i(TAG, "FCM message received: type=${data["type"]}")

        // A missing type or any other type value matches no branch, so the message is only logged.
        when (data["type"]) {
            "incoming_call" -> {
                val callerNumber = data["caller_number"] ?: ""
                // Missing fields become empty strings. A missing name falls back to the number, so
                // the name is empty only when both fields are absent.
                val callerName = data["caller_name"] ?: callerNumber
                val callId = data["call_id"] ?: ""

                Log.i(TAG, "Incoming call push: $callerName ($callerNumber) callId=$callId")

                // Start foreground service to handle the incoming call
                val intent = Intent(this, SipForegroundService::class.java).apply {
                    action = "INCOMING_PUSH"
                    putExtra("caller_number", callerNumber)
                    putExtra("caller_name", callerName)
                    putExtra("call_id", callId)
                }
                startForegroundService(intent)
            }
        }
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "New FCM token received")

        // Register with push relay
        scope.launch {
            try {
                val repository = SettingsRepository(applicationContext)
                // first() takes one snapshot of the stored settings and stops collecting.
                val settings = repository.appSettingsFlow.first()

                PushRegistrationHelper.registerToken(
                    pushRelayUrl = pushRelayUrl,
                    apiKey = "",
                    fcmToken = token,
                    sipUsername = settings.sip.username,
                    sipServer = settings.sip.server
                )
            } catch (e: Exception) {
                // A failure is only logged, and the token is not retried.
                Log.e(TAG, "Failed to register new token: ${e.message}")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
