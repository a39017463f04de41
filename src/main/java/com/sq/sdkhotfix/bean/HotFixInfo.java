/*
 * Bundles the config name, the patch-loading options and the listener for one fix request; none of
 * the three can be reassigned after construction.
 */
package com.sq.sdkhotfix.bean;

import com.sq.sdkhotfix.listener.IHotFixListener;

public class HotFixInfo {
    /**
     * 配置名，标记此次修复所属的场景
     */
    private final String configName;

    /**
     * 与补丁加载相关的一些配置
     */
    private final LoadPatchConfig loadPatchConfig;

    /**
     * 用于监听该次修复的结果状态
     */
    private final IHotFixListener listener;

    public HotFixInfo(String configName, IHotFixListener listener){
        this.configName = configName;
        loadPatchConfig = new LoadPatchConfig();
        this.listener = listener;
    }

    public String getConfigName() {
        return configName;
    }

    public IHotFixListener getListener() {
        return listener;
    }

    /**
     * Returns the held instance, so calling its setters changes this request's options.
     */
    public LoadPatchConfig getLoadPatchConfig() {
        return loadPatchConfig;
    }

    @Override
    public String toString() {
        return "HotFixInfo{" +
                "configName='" + configName + '\'' +
                ", loadPatchConfig=" + loadPatchConfig +
                ", listener=" + listener +
                '}';
    }

    /**
     * A null config is replaced with a fresh default (AUTO, no skin after failure), so
     * getLoadPatchConfig never returns null. The two-argument constructor always takes this
     * default.
     */
    public HotFixInfo(String configName, LoadPatchConfig loadPatchConfig, IHotFixListener listener){
        this.configName = configName;
        if(loadPatchConfig == null){
            this.loadPatchConfig = new LoadPatchConfig();
        }else {
            this.loadPatchConfig = loadPatchConfig;
        }
        this.listener = listener;
    }
}
