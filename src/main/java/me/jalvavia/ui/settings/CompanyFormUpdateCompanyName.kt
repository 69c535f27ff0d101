/*
 * One-argument function that forwards the typed text to updateCompanyName on its receiver; invoke
 * throws ClassCastException unless that receiver is a CompanySettingsViewModel.
 */
package me.jalvavia.ui.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CompanyFormUpdateCompanyName(receiver: Any?) : FunctionReferenceImpl(1, receiver, CompanySettingsViewModel::class.java, "updateCompanyName", "updateCompanyName(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(value: String) {
        (receiver as CompanySettingsViewModel).updateCompanyName(value)
    }
}
