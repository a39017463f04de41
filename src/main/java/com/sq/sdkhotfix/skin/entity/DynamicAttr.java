/*
 * Pairs an attribute name with the resource id that SkinActivityCallbacks.applyAttrs resolves
 * through SkinManager; toString is used in its log lines.
 */
package com.sq.sdkhotfix.skin.entity;

/**
 * 动态换肤的属性：属性名（textColor、background、src、text）与其引用的资源 id
 */
public class DynamicAttr {
    public String attrName;
    public int refResId;

    public DynamicAttr(String attrName, int refResId) {
        this.attrName = attrName;
        this.refResId = refResId;
    }

    @Override
    public String toString() {
        return "DynamicAttr{attrName='" + attrName + "', refResId=" + refResId + '}';
    }
}
