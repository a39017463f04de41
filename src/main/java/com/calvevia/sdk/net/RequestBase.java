/*
 * A plain mutable holder filled by RequestProvider and read by HttpClient. Its defaults describe a
 * GET with no params, a form content type and a ten-second timeout.
 */
package com.calvevia.sdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 * One request: the encoded, signed params, the method, the body's content type, the url, the
 * timeout in ms and the client-info headers.
 */
public class RequestBase {

    /**
     * Already the finished string: HttpClient appends it to the url for GET and writes it as the
     * body for other methods.
     */
    private String params = "";
    private String method = "GET";
    private String dataType = "application/x-www-form-urlencoded;charset=UTF-8";
    /**
     * There is no default url; a null one fails inside HttpClient, and RequestManager reports that
     * as code -1.
     */
    private String urlString;
    private int timeOut = 10 * 1000;
    private Map<String, String> clientInfo = new HashMap<>();

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public Map<String, String> getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(Map<String, String> clientInfo) {
        this.clientInfo = clientInfo;
    }
}
