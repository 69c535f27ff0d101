/*
 * Lists four MQTT connection states; RECONNECTING is a separate value from CONNECTING.
 */
package me.jalvavia.data.model.terminal

/**
 * MQTT connection state
 */
enum class MqttConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
}
