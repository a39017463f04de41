/*
 * Returns a base URL; the fixed-literal comparison always picks the else branch.
 */
package com.galravex.telribex.util

internal object CpBaseUrl : () -> String {
    override fun invoke(): String =
        if ("release" == "pre") {
            "https://api-pre.service.example"
        } else {
            "https://api.service.example"
        }
}
