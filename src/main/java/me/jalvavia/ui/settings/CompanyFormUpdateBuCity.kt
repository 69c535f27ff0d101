/*
 * One-argument function that passes the typed text to updateBuCity on its receiver, which must be
 * a CompanySettingsViewModel or invoke throws ClassCastException.
 */
package me.jalvavia.ui.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CompanyFormUpdateBuCity(receiver: Any?) : FunctionReferenceImpl(1, receiver, CompanySettingsViewModel::class.java, "updateBuCity", "updateBuCity(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(value: String) {
        (receiver as CompanySettingsViewModel).updateBuCity(value)
    }
}
