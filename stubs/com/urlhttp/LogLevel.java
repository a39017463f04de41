// Stand-in for the closed com.urlhttp HTTP client library (no registry serves it): how much
// URLHttpClient logs per request.
package com.urlhttp;

public enum LogLevel {
    /** Nothing. */
    NONE,
    /** Method, url and status code. */
    BASIC,
    /** BASIC plus the answer's body. */
    BODY
}
