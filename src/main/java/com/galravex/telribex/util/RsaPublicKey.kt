/*
 * Hands out a fixed Base64 key string through invoke, so callers treat it as a no-argument
 * function.
 */
package com.galravex.telribex.util

internal object RsaPublicKey : () -> String {
    override fun invoke(): String =
        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuh+W2yY8BpQNGILV1ExDRRVACnYOe+vCgSFhF0GVvE73XDYv00IO3V4yEAAlPzQ0t1fqk7YQZiVzlVJuefkXk2mOjyhp9iTjd1alZ753SfAtr8kEuXKBXb7abfihIB9pUipm/1FXSa8LsV41HaRkKpuMeyNdeJA7SvXstOThTIwIDAQAB"
}
