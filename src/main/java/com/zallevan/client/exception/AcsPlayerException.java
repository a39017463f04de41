/*
 * Checked exception for failed player launches and requests, carrying a client code, a message,
 * detail content and the server's origin code; the URL, headers and body of the failing request
 * can be attached after construction.
 */
package com.zallevan.client.exception;

/**
 * 播放器启动/请求失败时抛出的异常, 携带客户端错误码、服务端原始错误码和请求信息
 */
public class AcsPlayerException extends Exception {
    private final int code;
    private final String content;
    private final String originCode;
    private String requestUrl;
    private String requestHeaders;
    private String requestBody;

    public AcsPlayerException(String content) {
        // Only text is known: code 0, and the text serves as both message and content.
        this(0, content, content, "");
    }

    public AcsPlayerException(int code, String message) {
        // Content stays null with this constructor.
        this(code, message, null, "");
    }

    public AcsPlayerException(int code, String message, String content) {
        this(code, message, content, "");
    }

    public AcsPlayerException(int code, String message, String content, String originCode) {
        super(message);
        this.code = code;
        this.content = content;
        // Never null, callers test it with contains() directly.
        this.originCode = originCode == null ? "" : originCode;
    }

    public int getCode() {
        return code;
    }

    public String getOriginCode() {
        return originCode;
    }

    /**
     * Returns this so the request info can be attached within the throw statement itself.
     */
    public AcsPlayerException setRequestInfo(String url, String headers, String body) {
        this.requestUrl = url;
        this.requestHeaders = headers;
        this.requestBody = body;
        return this;
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public String getRequestHeaders() {
        return requestHeaders;
    }

    public String getRequestBody() {
        return requestBody;
    }
}
