/*
 * Subclassing TypeToken keeps the List<Map<String, Any>> type that Gson otherwise loses at
 * runtime.
 */
package me.jalvavia.ui.reports

import com.google.gson.reflect.TypeToken

private class PaymentMethodsTypeToken :
    TypeToken<List<Map<String, Any>>>()
