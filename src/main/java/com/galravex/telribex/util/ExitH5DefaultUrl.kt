/*
 * Returns an exit page URL; both comparison branches yield the identical string.
 */
package com.galravex.telribex.util

internal object ExitH5DefaultUrl : () -> String {
    override fun invoke(): String =
        if ("release" == "pre") {
            "https://h5pay-test.service.example/v1000/oneHook"
        } else {
            "https://h5pay-test.service.example/v1000/oneHook"
        }
}
