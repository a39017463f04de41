package com.zallevan.client.trace;

/**
 * Kinds of ELK trace; each is posted under its own path, "/trace/<value>".
 */
public enum TraceType {
    STREAMING("streaming"),
    HOTFIX("hotfix"),
    ALI_BEHAVIOR("ali_behavior"),
    ;
    private final String value;

    TraceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getApi() {
        return "/trace/" + value;
    }
}
