package me.jalvavia.ui.auth.compose

/** Default action for the device id card: does nothing. */
internal val DeviceIdCardNoAction: () -> Unit = {}
