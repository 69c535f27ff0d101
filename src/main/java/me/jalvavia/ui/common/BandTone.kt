package me.jalvavia.ui.common

/** The tone of a [StatusBand]: amber for warnings, red for blocking states, blue for progress. */
enum class BandTone { AMBER, RED, BLUE }
