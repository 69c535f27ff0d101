/*
 * One-argument function that forwards the typed text to updateCompanyZipCode on its receiver; a
 * receiver other than CompanySettingsViewModel makes invoke throw ClassCastException.
 */
package me.jalvavia.ui.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CompanyFormUpdateCompanyZip(receiver: Any?) : FunctionReferenceImpl(1, receiver, CompanySettingsViewModel::class.java, "updateCompanyZipCode", "updateCompanyZipCode(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(value: String) {
        (receiver as CompanySettingsViewModel).updateCompanyZipCode(value)
    }
}
