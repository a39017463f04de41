/*
 * Options for loading a patch: which jar-loading mode to use, and whether the skin still loads
 * after the patch fails to load.
 */
package com.sq.sdkhotfix.bean;

/**
 * 补丁加载相关配置
 */
public class LoadPatchConfig {

    /**
     * Stays AUTO unless set; the no-arg constructor keeps both defaults.
     */
    private LoadJarType loadJarType = LoadJarType.AUTO;

    /**
     * 补丁加载失败后是否仍加载皮肤
     */
    private boolean loadSkinAfterFail = false;

    public LoadPatchConfig(){
    }

    /**
     * Takes both values as given, including a null loadJarType.
     */
    public LoadPatchConfig(LoadJarType loadJarType, boolean loadSkinAfterFail){
        this.loadJarType = loadJarType;
        this.loadSkinAfterFail = loadSkinAfterFail;
    }

    public LoadJarType getLoadJarType() {
        return loadJarType;
    }

    public boolean isLoadSkinAfterFail() {
        return loadSkinAfterFail;
    }

    public void setLoadJarType(LoadJarType loadJarType) {
        this.loadJarType = loadJarType;
    }

    public void setLoadSkinAfterFail(boolean loadSkinAfterFail) {
        this.loadSkinAfterFail = loadSkinAfterFail;
    }

    @Override
    public String toString() {
        return "LoadPatchConfig{" +
                "loadJarType=" + loadJarType +
                ", loadSkinAfterFail=" + loadSkinAfterFail +
                '}';
    }
}
