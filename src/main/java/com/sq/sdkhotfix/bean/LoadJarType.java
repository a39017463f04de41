package com.sq.sdkhotfix.bean;

/**
 * 补丁 jar 的加载方式：两者都把 WandClassLoader 插为应用类加载器的父加载器，签名校验失败时再移除
 */
public enum LoadJarType {
    AUTO,
    WAND_CLASS_LOADER
}
