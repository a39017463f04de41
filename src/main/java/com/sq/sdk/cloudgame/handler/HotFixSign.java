package com.sq.sdk.cloudgame.handler;

/**
 * 当前代码的热更签名；补丁包带着自己的签名类，签名须与补丁配置的 hotFixSign 一致
 * （见 HotFixHandler.checkHotFixSign）。
 */
public class HotFixSign {

    public String getHotFixSign() {
        return "sq-cloudgame-1.0.92-1092-base";
    }
}
