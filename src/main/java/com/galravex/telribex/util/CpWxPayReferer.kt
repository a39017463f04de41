/*
 * Returns a referer URL; the fixed-literal comparison always picks the else branch.
 */
package com.galravex.telribex.util

internal object CpWxPayReferer : () -> String {
    override fun invoke(): String =
        if ("release" == "pre") {
            "https://test.service.example"
        } else {
            "https://h5pay.service.example"
        }
}
