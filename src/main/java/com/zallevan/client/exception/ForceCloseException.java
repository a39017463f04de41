/*
 * Checked exception for failures that end the launch flow, holding an error code, message, detail
 * content and an origin code that is never null.
 */
package com.zallevan.client.exception;

/**
 * 需要立即结束启动流程(不再重试)的异常
 */
public class ForceCloseException extends Exception {
    private final int errCode;
    private final String errMsg;
    private final String expContent;
    private final String originCode;

    public ForceCloseException(String expContent) {
        // Code 0, with the text used as both message and content.
        this(0, expContent, expContent, "");
    }

    public ForceCloseException(int errCode, String errMsg) {
        // The message doubles as the content here.
        this(errCode, errMsg, errMsg, "");
    }

    public ForceCloseException(int errCode, String errMsg, String expContent, String originCode) {
        super(errMsg);
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.expContent = expContent;
        this.originCode = originCode == null ? "" : originCode;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getExpContent() {
        return expContent;
    }

    public String getOriginCode() {
        return originCode;
    }
}
