package com.zallevan.client.api;

/**
 * Cloud device supplier, as the platform reports it in "supplierType".
 */
public enum SupplierType {

    // 阿里云边缘云
    ALI_EDG_CLOUD(1);

    private final int value;

    SupplierType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
