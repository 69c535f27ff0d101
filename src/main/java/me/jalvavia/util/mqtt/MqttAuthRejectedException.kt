package me.jalvavia.util.mqtt

/**
 * Signals that the MQTT broker rejected the credentials (NOT_AUTHORIZED)
 * on several consecutive attempts.
 */
class MqttAuthRejectedException(consecutive: Int) :
    Exception("MQTT broker rejected credentials $consecutive times consecutively (NOT_AUTHORIZED)")
