package me.jalvavia.ui.reports

/** Validation error for one report parameter. */
data class ParamError(val param: ReportParam, val message: String)
