package com.zaldevel.helixphone.models

/**
 * label is shown to the user (notification, status selector); webhookValue is what webhooks send.
 */
enum class UserPresenceStatus(val label: String, val webhookValue: String) {
    OFFLINE("Offline", "offline"),
    AVAILABLE("Available", "available"),
    ON_CALL("On Call", "on_call"),
    HOLD("On Hold", "hold"),
    RINGING("Ringing", "ringing"),
    DO_NOT_DISTURB("Do Not Disturb", "dnd")
}
