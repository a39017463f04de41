package com.sq.sdk.cloudgame.bean;

import com.sq.sdkhotfix.bean.DownloadFixBean;

/**
 * 最新热更版本接口的 data，字段同 DownloadFixBean。
 */
public class LastFixBean extends DownloadFixBean {
}
