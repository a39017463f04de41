/*
 * Supplies a channel code chosen by comparing two literals, computed once and returned on each
 * invoke.
 */
package com.galravex.telribex

object BusinessChannelCode : () -> String {
    val code: String by lazy { if ("release" == "pre") "pre_01" else "" }
    override fun invoke(): String {
        return code
    }

}
