/*
 * Plain holder of dialog customizations; fields are public and read directly.
 */
package com.sq.sdk.cloudgame;

/**
 * 云机界面弹窗的定制项。
 */
public class DialogUIConfig {
    /**
     * 为 true 时不显示内置的错误弹窗，只回调业务层。
     */
    public boolean isDisableInnerErrMsgDialog;
    public int customizeDialogXmlId;
    public String titleAlert;
    public String cancelColor;
    /**
     * Created up front so single texts can be assigned without first building the nested object.
     */
    public AlertTextDefine alertTextDefine = new AlertTextDefine();

    /**
     * 自定义文案，每项为 {中文, 英文}；为空时使用内置文案。
     */
    public static class AlertTextDefine {
        public String[] btn_exit;
        public String[] idle_foreground_tips;
        public String[] click_exit_sure_tips;
        public String[] alert_double_login_tips;
    }
}
