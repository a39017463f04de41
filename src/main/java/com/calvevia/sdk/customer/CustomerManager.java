/*
 * Keeps the customer service url in one eager singleton; volatile lets a url set on one thread be
 * read on another.
 */
package com.calvevia.sdk.customer;

/**
 * 客服链接，来自初始化配置 customer_link。
 */
public class CustomerManager {

    private static final CustomerManager sInstance = new CustomerManager();
    private volatile String url;

    public static CustomerManager getInstance() {
        return sInstance;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
