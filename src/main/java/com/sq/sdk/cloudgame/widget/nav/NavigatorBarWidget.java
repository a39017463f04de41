/*
 * Inflates a system-style navigation bar into this LinearLayout. It uses the default nav-bar
 * layout, or a custom layout id from the SDK start config when one is set. The widget keeps itself
 * in the shared OrientationWidgetManager list: initView adds it, onAttachedToWindow registers it
 * again, and onDetachedFromWindow removes it. Callers use toggleVisibility to show, hide or flip
 * the bar, and setClickedListener to send every button tap to one listener. Orientation changes
 * are ignored.
 */
package com.sq.sdk.cloudgame.widget.nav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.widget.OrientationWidget;
import com.sq.sdk.cloudgame.widget.OrientationWidgetManager;
import com.galravex.telribex.R;

//系统导航栏
public class NavigatorBarWidget extends LinearLayout implements OrientationWidget{

    private final static String TAG = "NavigatorBarWidget";
    /**
     * Holds what inflate returns with this view as root. Since the layout is attached to the root,
     * that is the widget itself, so findViewById here searches the inflated buttons.
     */
    public View contentView;

    public NavigatorBarWidget(Context context) {
        this(context, null);
    }

    public NavigatorBarWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so initView runs exactly once per instance.
     */
    public NavigatorBarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public final void initView(Context context){
        Log.i(TAG, "create ...");
        int layout = R.layout.unisdk_view_sys_nav_bar;
        // A custom id replaces the default only when the float UI config exists and the id is
        // nonzero; 0 counts as unset.
        if(((CloudSdk) CloudSdk.getInstance()).getStartConfig().getFloatUIConfig() != null){
            if(((CloudSdk) CloudSdk.getInstance()).getStartConfig().getFloatUIConfig().customizeNaviBarLayoutResId != 0){
                layout = ((CloudSdk) CloudSdk.getInstance()).getStartConfig().getFloatUIConfig().customizeNaviBarLayoutResId;
            }
        }
        contentView = inflate(context, layout, this);
        OrientationWidgetManager manager = OrientationWidgetManager.Holder.INSTANCE;
        // The contains check keeps the list free of duplicates, because onAttachedToWindow
        // registers the same widget again later.
        if(!manager.widgets.contains(this)){
            manager.widgets.add(this);
        }
    }

    /**
     * 切换显示状态
     * @param visibility 要设置的可见性（如 VISIBLE、GONE），-1 自动切换，显示变隐藏，隐藏变显示
     */
    public void toggleVisibility(int visibility){
        if(visibility != -1){
            setVisibility(visibility);
        }else {
            // isShown also requires every ancestor to be visible, so under a hidden parent, -1
            // picks VISIBLE even though the bar stays off screen.
            if(isShown()){
                setVisibility(GONE);
            }else {
                setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow");
        OrientationWidgetManager.Holder.INSTANCE.register(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow");
        OrientationWidgetManager manager = OrientationWidgetManager.Holder.INSTANCE;
        // onAttachedToWindow registers it again.
        if(manager.widgets.contains(this)){
            manager.widgets.remove(this);
        }
    }

    @Override
    public void setClickedListener(OnClickListener clickedListener) {
        Log.i(TAG, "setClickedListener entry");
        // The three nav ids are used without null checks, so any custom layout must contain them;
        // only the exit button may be absent.
        ImageView back = contentView.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_back);
        ImageView home = contentView.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_home);
        ImageView tasks = contentView.findViewById(R.id.sq_cloudplay_ctrl_sys_nav_bar_tasks);
        back.setOnClickListener(clickedListener);
        home.setOnClickListener(clickedListener);
        tasks.setOnClickListener(clickedListener);

        ImageView btnExit = contentView.findViewById(R.id.sq_cloudplay_ctrl_panel_btn_exit);
        if(btnExit != null){
            btnExit.setOnClickListener(clickedListener);
        }
    }

    @Override
    public void onOrientationChange(int orientation) {}

}
