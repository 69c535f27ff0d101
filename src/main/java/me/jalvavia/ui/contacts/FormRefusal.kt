package me.jalvavia.ui.contacts

/** A validation message plus which [problem] produced it. */
data class FormRefusal(val problem: FormProblem, val message: String)
