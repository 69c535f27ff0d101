/*
 * Keeps only order numbers from 1 to 9999: 42 stays 42, while 0, 10000 and null all give null.
 */
package me.jalvavia.data.model.invoice

fun printableCustomerOrderNumber(value: Int?): Int? {
    return value?.takeIf { it in 1..9_999 }
}
