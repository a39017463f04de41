/*
 * Renders the row of member avatars for a shared cloud-play session and drives the permission
 * dialogs reached from it. addUsers rebuilds the row from a members JSON array. It puts the admin
 * first, records each member in memberList with a newly-joined flag, and pads the row to four
 * avatar slots with placeholders. Each avatar's click handler picks a static dialog helper by
 * whether the member is the admin, whether it holds control and whether the local user is master;
 * the helpers share the dialog field and honour mIsDisableSdkAuthCtrl. Other static helpers send
 * permission audit results through CloudSdk and show the share link as a QR code, keeping the last
 * link in a static field.
 */
package com.sq.sdk.cloudgame.ui.ctrl;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.zallevan.client.api.CloudAppClient;
import com.zallevan.client.api.CloudAppEnv;
import com.zallevan.client.api.CloudShareApiType;
import com.zallevan.client.utils.SpUtils;
import com.google.gson.Gson;
import com.king.zxing.util.CodeUtils;
import com.cylara.acsdk.core.Slot;
import com.sq.sdk.cloudgame.CloudSdk;
import com.sq.sdk.cloudgame.Log;
import com.sq.sdk.cloudgame.SPlatform;
import com.sq.sdk.cloudgame.StartConfig;
import com.sq.sdk.cloudgame.Utils;
import com.sq.sdk.cloudgame.handler.HotFixHandler;
import com.sq.sdk.cloudgame.live.bean.MemberBean;
import com.sq.sdk.cloudgame.ui.CloudPlayerDialog;
import com.sq.sdk.cloudgame.ui.MoveTouchListener;
import com.galravex.telribex.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制区域
 */
public class TphdControlBar extends LinearLayout {
    private static final String TAG = "TphdControlBar";
    /**
     * Stream tokens of audience members whose permissions.control equals 1, appended by addUsers
     * for each such member on every rebuild.
     */
    public List<String> authorizedTokens = new ArrayList<>();
    /**
     * 上一次同步的用户信息
     */
    public String lastUserInfo;
    /**
     * Local user's slot, parsed from CloudAppClient.getUserInfo on the first addUsers call while
     * it is still null; isMasterUser reads its admin flag.
     */
    public Slot currentUser;
    /**
     * Admin member found in the latest members array, reused across rebuilds and set to null when
     * no member has admin true; a null value makes an audience click show the streamer-offline
     * dialog instead of the apply dialog.
     */
    public Slot adminSlot;
    /**
     * Raised by addUsers when the members array holds exactly one entry; no code here sets it back
     * to false.
     */
    public boolean isAdminUser;
    /**
     * The one dialog the bar keeps open: each show helper and the apply-click path dismiss the
     * previous one before building a new one.
     */
    public CloudPlayerDialog dialog;
    /**
     * Ends up mirroring the control flag of the last member processed by addUsers.
     */
    public AtomicBoolean tipShowing = new AtomicBoolean(false);
    //为true的时候是显示用户列表的 false 为不显示用户列表
    public boolean showAvatar = true;
    // 用于sdk上层是否禁止sdk层面的后续处理
    public boolean mIsDisableSdkAuthCtrl = false;

    /**
     * Last link built by showShareQrCode; static, so it is shared by every bar and read through
     * getCurShareLinkUrl.
     */
    public static String shareLink;

    /**
     * Members from the latest addUsers call in display order, admin first, each flagged by whether
     * it was absent from the previous list.
     */
    public List<MemberBean> memberList = new ArrayList<>();


    /**
     * Standard view constructors; all state starts from the field initialisers and is filled in by
     * addUsers.
     */
    public TphdControlBar(Context context) {
        super(context);
    }

    public TphdControlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TphdControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Parses the JSON from CloudAppClient.getUserInfo into a Slot: uid, id, hasAdmin and
     * enableControl, the last setting or clearing the control bit through setCtrl or clrCtrl.
     * Returns null when the string is empty or not valid JSON, so callers must null-check.
     */
    private Slot getCurrentUserInfo() {
        String info = CloudAppClient.getUserInfo();
        Log.i(TAG, " getCurrentUserInfo " + info);
        //解析当前用户信息
        if (!TextUtils.isEmpty(info)) {
            try {
                Slot current = new Slot();
                JSONObject mine = new JSONObject(info);
                current.userId = mine.optString("uid");
                current.id = mine.optInt("id");
                current.admin = mine.optBoolean("hasAdmin");
                boolean ctrl = mine.optBoolean("enableControl");
                if (ctrl) {
                    current.setCtrl();
                } else {
                    current.clrCtrl();
                }
                return current;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 判断当前用户是否为 直播管理员
     *
     * @return true 管理员  false 非管理员
     */
    public boolean isMasterUser() {
        // A null currentUser, as before the first addUsers call or after a failed parse, counts as
        // not master.
        if (currentUser != null) {
            Log.i(TAG, "isMasterUser " + currentUser.admin);
            return currentUser.admin;
        } else {
            return false;
        }

    }

    /**
     * 用来控制用户头像窗口的展示与否
     *
     * @param showAvatar ture 为显示 false为不显示
     */
    public void setIsShowUserAvatar(boolean showAvatar) {
        this.showAvatar = showAvatar;
    }

    /**
     * 添加用户
     *
     * @param userInfo 包含 members 的用户信息
     */
    public void addUsers(JSONObject userInfo) {
        // Rebuilds every child view from userInfo.members: skip when the JSON text equals the last
        // one, clear views, hide on an empty list, move the admin to index 0, then add one avatar
        // per member, a placeholder admin avatar when none exists, divider lines after admin
        // avatars, and audience placeholders up to four slots. userInfo must not be null, since
        // its toString is called before any check.
        Log.i(TAG, "addUsers");
        if (currentUser == null) {
            currentUser = getCurrentUserInfo();
        }
        // Identical JSON text means nothing changed, so views and newly-joined flags stay as they
        // were; comparison is by string, so reordered keys count as a change.
        if (!TextUtils.isEmpty(lastUserInfo)
                && lastUserInfo.equals(userInfo.toString())) {
            Log.i(TAG, "addUsers same with last info return");
            return;
        }
        // Recorded before the rebuild so the next identical payload returns early.
        lastUserInfo = userInfo.toString();

        removeAllViews();
        setTag(null);
        // Resets the toggle state to false so the next toggleUserAvatar call hides the later
        // children, matching the freshly added visible views.
        setTag(R.id.key_animation, false);
        JSONArray jsonArray = userInfo.optJSONArray("members");
        // 当无人加入时隐藏顶部栏
        if (jsonArray == null || jsonArray.length() == 0) {
            Log.i(TAG, "empty handle");
            setVisibility(GONE);
            return;
        } else {
            // showAvatar only decides visibility; the views below are still built when it is
            // false.
            if (showAvatar) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }

            //如果显示则 加边距 背景
            setPadding(Utils.dip2px(getContext(), 16), Utils.dip2px(getContext(), 6), Utils.dip2px(getContext(), 8),
                    Utils.dip2px(getContext(), 3));
            // Padding and background are applied only when there is at least one member.
            setBackgroundResource(R.drawable.unisdk_shape_tphd_avatar_bg);
            setGravity(Gravity.CENTER_VERTICAL);
        }

        // Exactly one member marks the local user as the admin user; this is the only place the
        // flag is raised.
        if (!isAdminUser && jsonArray.length() == 1) {
            Log.i(TAG, "current is admin user");
            isAdminUser = true;
        }
        boolean adminAdded = false;
        int adminPosition = 0;
        // Snapshot of the previous members, taken before memberList is cleared, used below to
        // decide which members are new.
        List<MemberBean> oldMember = new ArrayList<>(memberList.size());
        for (MemberBean memberBean : memberList) {
            oldMember.add(memberBean);
        }
        if (memberList != null) {
            memberList.clear();
        }

        Log.i(TAG, "addUsers userArray = " + jsonArray.toString());
        // 查找管理员位置
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            JSONObject user = jsonArray.optJSONObject(i);
            if (user != null) {
                boolean admin = user.optBoolean("admin");
                if (admin) {
                    adminAdded = true;
                    adminPosition = i;
                    if (adminSlot == null) {
                        adminSlot = new Slot();
                    }
                    adminSlot.admin = true;
                    adminSlot.id = user.optInt("id");
                    adminSlot.token = user.optString("token");
                    adminSlot.userId = user.optString("uid");
                    break;
                }
            }
        }
        Log.i(TAG, "isExistAdmin " + adminAdded + ", adminPosition " + adminPosition);
        if (!adminAdded) {
            adminSlot = null;
        }
        int addCount = jsonArray.length();
        // 进行数据重排 确保管理员始终在第一个
        if (adminAdded && adminPosition != 0) {
            JSONObject zero = jsonArray.optJSONObject(0);
            JSONObject positionUser = jsonArray.optJSONObject(adminPosition);
            try {
                jsonArray.put(0, positionUser);
                jsonArray.put(adminPosition, zero);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, " reorder exception ");
            }
        }

        // Counts avatar slots added, the placeholder admin included but divider lines not; it
        // decides how many padding placeholders follow.
        int add = 0;
        for (int i = 0, count = jsonArray.length(); i < count; i++) {
            JSONObject user = jsonArray.optJSONObject(i);
            if (user != null) {
                //添加到内存变量
                String userData = user.toString();

                if (!TextUtils.isEmpty(userData)) {
                    // Each member is deserialised with Gson and marked new when no entry of the
                    // previous list has an equal getUserID, compared with ==.
                    MemberBean member = new Gson().fromJson(userData, MemberBean.class);
                    if (member != null) {
                        Log.i(TAG, "addToLocalMembers");
                        boolean hasUser = false;
                        for (int j = 0; j < oldMember.size(); j++) {
                            MemberBean old;
                            if ((old = oldMember.get(j)) != null && old.getUserID() == member.getUserID()) {
                                hasUser = true;
                                break;
                            }
                        }
                        if (!hasUser) {
                            Log.i(TAG, "addToLocalMembers new User");
                            member.setNewAdd(true);
                        } else {
                            member.setNewAdd(false);
                        }
                        memberList.add(member);
                        Log.i(TAG, "addToLocalMembers userList " + memberList.size());
                    }
                }

                // Fields read straight from the member JSON; missing values give an empty string,
                // 0 or false.
                String uid = user.optString("uid");
                int id = user.optInt("id");
                String token = user.optString("token");
                boolean admin = user.optBoolean("admin");
                JSONObject permission = user.optJSONObject("permissions");
                // Avatar view for this member, tagged with its uid; its id is the view class hash
                // plus the member id.
                ViewGroup circleViewRoot = (ViewGroup) View.inflate(getContext(), R.layout.unisdk_view_circle_item_user, null);
                circleViewRoot.setTag(uid);
                circleViewRoot.setId(circleViewRoot.getClass().hashCode() + id);
                TextView userName = circleViewRoot.findViewById(R.id.user_name);
                ImageView userPhoto = circleViewRoot.findViewById(R.id.user_photo);
                userPhoto.setImageResource(R.mipmap.unisdk_tphd_user_avatar);
                TextView statusNameView = circleViewRoot.findViewById(R.id.user_status);
                // Audience default is the un-authorised colour with the audience label; the admin
                // instead gets the anchor label in the master colour.
                int resultColor = HotFixHandler.getColor(R.color.unisdk_un_auth_color);
                statusNameView.setText(admin ? HotFixHandler.getString(R.string.unisdk_ui_user_anchor_text) : HotFixHandler.getString(R.string.unisdk_ui_user_audience_text));
                statusNameView.setTextColor(admin ? HotFixHandler.getColor(R.color.unisdk_master_color) : Color.WHITE);

                // 主播一个人时隐藏自己
                if (admin && jsonArray.length() == 1) {
                    setVisibility(GONE);
                }
                // Reached only for the first member when no admin exists, since an admin would
                // otherwise sit at index 0; inserts a placeholder admin avatar and a divider ahead
                // of it. Example: members [A, B] with no admin give placeholder, divider, A, B,
                // and add becomes 3, so one audience placeholder follows.
                if (!admin && !adminAdded) {
                    adminAdded = true;
                    View admin_user = View.inflate(getContext(), R.layout.unisdk_view_circle_item_user, null);
                    admin_user.setTag("availableMaster");
                    admin_user.setId(admin_user.getClass().hashCode());
                    admin_user.setOnTouchListener(new MoveTouchListener(false, this));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = Utils.dip2px(getContext(), 8);
                    params.gravity = Gravity.CENTER;
                    admin_user.setLayoutParams(params);
                    TextView availTitle = admin_user.findViewById(R.id.user_status);
                    availTitle.setText(HotFixHandler.getString(R.string.unisdk_ui_user_anchor_text));
                    availTitle.setTextColor(HotFixHandler.getColor(R.color.unisdk_master_color));

                    addView(admin_user);

                    admin_user.setOnClickListener(new AvailableMasterClickListener(this));

                    // 分隔线
                    addSpaceLine();
                    add++;
                }
                boolean hasControl;
                // Control counts only when permissions.control is the integer 1; a missing
                // permissions object means no control.
                hasControl = permission != null && permission.optInt("control", 0) == 1;

                // Only audience avatars are tinted: the authorised colour and label with control,
                // otherwise the un-authorised colour. Lollipop and later use background tint
                // lists; older versions tint the background drawables through DrawableCompat.
                if (!admin) {
                    if (hasControl) {
                        resultColor = HotFixHandler.getColor(R.color.unisdk_auth_color);
                        statusNameView.setText(HotFixHandler.getString(R.string.unisdk_ui_user_authorized_text));
                        authorizedTokens.add(token);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        userPhoto.setBackgroundTintList(ColorStateList.valueOf(resultColor));
                        statusNameView.setBackgroundTintList(ColorStateList.valueOf(resultColor));
                    } else {
                        DrawableCompat.setTint(statusNameView.getBackground(), resultColor);
                        DrawableCompat.setTint(userPhoto.getBackground(), resultColor);
                    }
                }

                // The name stays hidden; its text still feeds the dialogs, falling back to the
                // default user-name string when uid is empty.
                userName.setVisibility(GONE);
                if (TextUtils.isEmpty(uid)) {
                    userName.setText(HotFixHandler.getString(R.string.unisdk_ui_user_name_text));
                } else {
                    userName.setText(uid);
                }
                // Effectively-final copy so the click handler can capture it.
                boolean finalHasControl = hasControl;
                circleViewRoot.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i(TAG, " onClick circleViewRoot auth admin " + admin + ", ctrl " + finalHasControl);
                        // 主播 切换头像显示
                        if (admin) {
                            toggleUserAvatar(TphdControlBar.this);
                            return;
                        }

                        if (!finalHasControl) {
                            // 待授权的时候 直接授权
                            if (isMasterUser()) {
                                Log.i(TAG, " onClick circleViewRoot to authUser ");
                                showAuthUserDialog(TphdControlBar.this, token, userName.getText().toString());
                            } else {
                                // 申请
                                Log.i(TAG, " onClick circleViewRoot to applyUserAuth ");
                                if (dialog != null) {
                                    dialog.dismiss();
                                }
                                // With SDK auth handling disabled, the click only dismisses the
                                // open dialog.
                                if (mIsDisableSdkAuthCtrl) {
                                    android.util.Log.i(TAG, "authUser not to do the switch in up layer return. ");
                                } else if (adminSlot == null) {
                                    dialog = new CloudPlayerDialog.Builder(getContext())
                                            .icon(R.drawable.unisdk_ic_bell_white)
                                            .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                                            .content(HotFixHandler.getString(R.string.unisdk_dialog_streamer_not_online))
                                            .confirm(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_got_it))
                                            .confirmListener(new StreamerOfflineConfirmListener(TphdControlBar.this))
                                            .build();
                                    dialog.show();
                                } else {
                                    dialog = new CloudPlayerDialog.Builder(getContext())
                                            .icon(R.drawable.unisdk_ic_bell_white)
                                            .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                                            .content(HotFixHandler.getString(R.string.unisdk_dialog_user_apply_auth_msg))
                                            .cancel(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_cancel))
                                            .confirm(HotFixHandler.getString(R.string.unisdk_dialog_apply_auth_confirm))
                                            .confirmListener(new ApplyAuthConfirmListener(TphdControlBar.this, token))
                                            .build();
                                    dialog.show();
                                }
                            }
                        } else {
                            // 已授权则点击取消授权
                            if (isMasterUser()) {
                                showUnAuthUserDialog(TphdControlBar.this, token, userName.getText().toString());
                            } else {
                                showAudienceCloseSelfAuthDialog(TphdControlBar.this, token);
                            }
                        }
                    }

                });
                circleViewRoot.setOnTouchListener(new MoveTouchListener(false, this));

                LayoutParams layoutParams = (LayoutParams) circleViewRoot.getLayoutParams();
                // Each avatar gets an 8 dp right margin and centred gravity; inflated with a null
                // parent, it has no params yet, so new ones are created.
                if (i < addCount) {
                    Log.i(TAG, " circleViewRoot  layoutParams " + i + ", count = " + addCount);
                    if (layoutParams == null) {
                        layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                    layoutParams.rightMargin = Utils.dip2px(getContext(), 8);
                    layoutParams.gravity = Gravity.CENTER;
                    circleViewRoot.setLayoutParams(layoutParams);
                    Log.i(TAG, " set layoutParams ");
                }
                addView(circleViewRoot);
                add++;
                // A divider follows the admin avatar, separating it from the audience.
                if (admin) {
                    addSpaceLine();
                }

                // The bar's tag holds the userInfo being rendered.
                setTag(userInfo);
                Log.i(TAG, "addUsers add = " + id);
                View itemRoot = View.inflate(getContext(), R.layout.unisdk_view_item_user, null);
                itemRoot.setTag(uid);
                ImageView avatar = itemRoot.findViewById(R.id.user_photo);
                TextView name = itemRoot.findViewById(R.id.user_name);
                TextView authText = itemRoot.findViewById(R.id.auth_user);
                TextView unAuthText = itemRoot.findViewById(R.id.un_auth_user);
                name.setText(userName.getText().toString());
                avatar.setImageResource(R.mipmap.unisdk_tphd_user_avatar);
                authText.setOnClickListener((v) -> {
                    showAuthUserDialog(TphdControlBar.this, token, name.getText().toString());
                });

                unAuthText.setOnClickListener((v) -> {
                    showUnAuthUserDialog(TphdControlBar.this, token, name.getText().toString());
                });

                // Overwritten per member, so after the loop it holds the control flag of the last
                // member in the array.
                if (hasControl != tipShowing.get()) {
                    Log.i(TAG, "showTipDialog");
                    tipShowing.set(hasControl);
                }
                if (hasControl) {
                    unAuthText.setVisibility(VISIBLE);
                    authText.setVisibility(GONE);
                } else {
                    unAuthText.setVisibility(GONE);
                    authText.setVisibility(VISIBLE);
                }
                if (id == 0) {
                    itemRoot.setVisibility(GONE);
                } else {
                    itemRoot.setVisibility(VISIBLE);
                }

                Log.i(TAG, "addUsers add = " + id + "complete");
            }
        }

        // 不满4 的话 补足4个
        if (add < 4) {
            for (int j = 0; j < 4 - add; j++) {
                View availableMaster = View.inflate(getContext(), R.layout.unisdk_view_circle_item_user, null);
                availableMaster.setTag("availableAvatar" + j);
                availableMaster.setId(availableMaster.getClass().hashCode() + j);
                availableMaster.setOnTouchListener(new MoveTouchListener(false, this));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.rightMargin = Utils.dip2px(getContext(), 8);
                params.gravity = Gravity.CENTER;
                availableMaster.setLayoutParams(params);
                TextView availTitle = availableMaster.findViewById(R.id.user_status);
                availTitle.setText(HotFixHandler.getString(R.string.unisdk_ui_user_audience_text));
                availTitle.setTextColor(Color.WHITE);

                addView(availableMaster);
            }
        }

        // The snapshot is no longer needed once every new flag is set.
        oldMember.clear();
        // 确保渲染在最上层
        bringToFront();

    }

    /**
     * Adds a 1 dp by 16 dp white vertical divider with an 8 dp right margin; every divider gets
     * the same id, the View class hash.
     */
    public final void addSpaceLine() {
        View lineSpace = new View(getContext());
        LinearLayout.LayoutParams lineParam = new LinearLayout.LayoutParams(Utils.dip2px(getContext(), 1), Utils.dip2px(getContext(), 16));
        lineParam.rightMargin = Utils.dip2px(getContext(), 8);
        lineParam.gravity = Gravity.CENTER_VERTICAL;
        lineSpace.setLayoutParams(lineParam);
        lineSpace.setBackgroundColor(HotFixHandler.getColor(android.R.color.white));
        lineSpace.setId(lineSpace.getClass().hashCode());
        addView(lineSpace);
        Log.i(TAG, " add space line ");
    }


    /**
     * 切换 普通用户头像 的显示
     *
     * @param controlBar 头像区域
     */
    public static void toggleUserAvatar(final TphdControlBar controlBar) {
        // Nothing to toggle in an empty bar. Child 0, the admin or placeholder admin avatar, is
        // never touched; every later child, dividers and placeholders included, is shown or hidden
        // together.
        if (controlBar.getChildCount() < 1) {
            return;
        }
        Log.d(TAG, "VERSION.SDK_INT " + Build.VERSION.SDK_INT);

        // Above API 33 visibility is switched directly without animation. A key_animation tag of
        // true means the children are hidden: they are shown and the tag flips to false; otherwise
        // they are hidden and it flips to true, the flip happening at the last child.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            Log.d(TAG, "toggleUserAvatarAndroid14 ");
            for (int index = 1; index < controlBar.getChildCount(); index++) {
                View itemView = controlBar.getChildAt(index);
                if (itemView != null) {
                    if (controlBar.getTag(R.id.key_animation) != null && (boolean) controlBar.getTag(R.id.key_animation)) {
                        itemView.setVisibility(View.VISIBLE);
                        if (index == controlBar.getChildCount() - 1) {
                            controlBar.setTag(R.id.key_animation, false);
                        }
                    } else {
                        itemView.setVisibility(View.GONE);
                        if (index == controlBar.getChildCount() - 1) {
                            controlBar.setTag(R.id.key_animation, true);
                        }
                    }
                }
            }
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // Alpha from 1 to 1, a no-op anchor; each after(hide) makes it wait for that fade, so all
        // fades start together when the set starts.
        ObjectAnimator firstHide = ObjectAnimator.ofFloat(controlBar, "alpha", 1.0f, 1.0f);
        AnimatorSet.Builder animatorBuilder = animatorSet.play(firstHide);
        for (int index = 1; index < controlBar.getChildCount(); index++) {
            View itemView = controlBar.getChildAt(index);
            if (itemView != null) {
                // Showing: fade from 0.3 to 1 over 300 ms, and the view becomes visible when the
                // fade ends.
                if (controlBar.getTag(R.id.key_animation) != null && (boolean) controlBar.getTag(R.id.key_animation)) {
                    ObjectAnimator hide = ObjectAnimator.ofFloat(itemView, "alpha", 0.3f,
                            1.0f).setDuration(300);
                    hide.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            itemView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // The tag flips as the loop reaches the last child, before any fade runs, so a
                    // second call during the fade already toggles the other way.
                    if (index == controlBar.getChildCount() - 1) {
                        controlBar.setTag(R.id.key_animation, false);
                    }
                    animatorBuilder.after(hide);
                } else {
                    // Hiding: fade from 1 to 0.3 over 300 ms, then mark the view GONE when it
                    // ends.
                    ObjectAnimator hide = ObjectAnimator.ofFloat(itemView, "alpha", 1.0f,
                            0.3f).setDuration(300);
                    hide.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            itemView.setVisibility(GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    if (index == controlBar.getChildCount() - 1) {
                        controlBar.setTag(R.id.key_animation, true);
                    }
                    animatorBuilder.after(hide);
                }
            }
        }
        animatorSet.start();
    }

    /**
     * @param from sourceInfo
     * @param to   targetInfo
     */
    public static void callAuditPermissionCpcApi(TphdControlBar bar, JSONObject from, JSONObject to, boolean isPass) {
        // Builds an audit request from the applicant's and auditor's member JSON and sends it
        // through CloudSdk as SHARE_API_TYPE_MASTER_AUTH_REVIEW. Returns without a request when
        // either object is null or empty, or when neither carries permissions.
        if (from == null || from.length() == 0) {
            Log.d(TAG, "callAuditPermissionCpcApi fromObj is empty");
            return;
        }

        if (to == null || to.length() == 0) {
            Log.d(TAG, "callAuditPermissionCpcApi toJsonObj is empty");
            return;
        }

        JSONObject fromPermissions = from.optJSONObject("permissions");
        JSONObject toPermissions = to.optJSONObject("permissions");

        boolean fromEmpty = fromPermissions == null || fromPermissions.length() == 0;
        boolean toEmpty = toPermissions == null || toPermissions.length() == 0;

        if (fromEmpty && toEmpty) {
            Log.d(TAG, "callAuditPermissionCpcApi fromPermissions and toPermissions is empty");
            return;
        }

        // rightOwner says whose permission set is sent: the applicant's when it has any keys,
        // otherwise the auditor's, marked AUDITOR.
        String rightOwner = "APPLICANT";

        if (fromPermissions != null && fromPermissions.length() > 0) {
            rightOwner = "APPLICANT";
        } else if (toPermissions != null && toPermissions.length() > 0) {
            rightOwner = "AUDITOR";
            fromPermissions = toPermissions;
        } else {
            fromPermissions = null;
        }

        String applyToken = from.optString("token");
        String auditToken = to.optString("token");

        // Only permission keys whose value is 1 become rights. Example: permissions {control: 1,
        // x: 0} give rights [control].
        ArrayList<String> rights = new ArrayList<>();

        Iterator<String> it = fromPermissions.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (1 == fromPermissions.optInt(key)) {
                rights.add(key);
            }
        }

        Bundle params = new Bundle();

        params.putString("applyToken", applyToken);
        // auditStatus is 1 for approval and 0 for rejection.
        params.putInt("auditStatus", isPass ? 1 : 0);
        params.putString("auditToken", auditToken);
        params.putString("rightOwner", rightOwner);
        params.putStringArrayList("rights", rights);
        params.putString("userDeviceShareRoomId", bar.getUserDeviceShareRoomId());

        CloudSdk.getInstance().requestShareDeviceApi(CloudShareApiType.SHARE_API_TYPE_MASTER_AUTH_REVIEW,
                params, new MasterAuthReviewCallback(bar));
    }

    /**
     * Static access to the room id lookup for callers outside the bar.
     */
    public static String getShareRoomId(TphdControlBar bar) {
        return bar.getUserDeviceShareRoomId();
    }

    /**
     * Extension bundle from the SDK's StartConfig, or null when no config exists.
     */
    private Bundle getStartConfigExtParams() {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();

        if (config == null) {
            return null;
        }

        return config.getExpendParams();
    }

    /**
     * Room id from the StartConfig extension bundle first; when missing or empty, from the bundle
     * cached by SpUtils under the config's user phone id. The fallback calls getStartConfig again
     * without a null check, so it needs a config to be set.
     */
    private String getUserDeviceShareRoomId() {
        Bundle expendParams = getStartConfigExtParams();

        if (expendParams != null) {
            String roomId = expendParams.getString("userDeviceShareRoomId");
            if (!TextUtils.isEmpty(roomId)) {
                return roomId;
            }
        }

        Bundle bundle = SpUtils.getCacheBundle(((CloudSdk) CloudSdk.getInstance()).getStartConfig().getUserPhoneId());
        return bundle.getString("userDeviceShareRoomId");
    }

    // 主播权限界面
    public static void showAuthUserDialog(TphdControlBar tphdControlBar, String streamToken, String userName) {
        if (tphdControlBar.dialog != null) {
            tphdControlBar.dialog.dismiss();
        }
        Log.i(TAG, " to do authUser mIsDisableSdkAuthCtrl " + tphdControlBar.mIsDisableSdkAuthCtrl);
        if (tphdControlBar.mIsDisableSdkAuthCtrl) {
            android.util.Log.i(TAG, "authUser not to do the switch in up layer return. ");
        } else {
            Log.i(TAG, " to do authUser ");
            tphdControlBar.dialog = new CloudPlayerDialog.Builder(tphdControlBar.getContext())
                    .icon(R.drawable.unisdk_ic_bell_white)
                    .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                    .content(String.format(HotFixHandler.getString(R.string.unisdk_dialog_auth_user), userName))
                    .cancel(HotFixHandler.getString(R.string.unisdk_dialog_auth_not))
                    .confirm(HotFixHandler.getString(R.string.unisdk_dialog_auth))
                    .confirmListener(new AuthUserConfirmListener(tphdControlBar, streamToken)).build();
            tphdControlBar.dialog.show();
        }
    }

    /**
     * Same flow for revoking a member's control, confirmed through MasterControlCancelListener.
     */
    public static void showUnAuthUserDialog(TphdControlBar tphdControlBar, String streamToken, String userName) {
        if (tphdControlBar.dialog != null) {
            tphdControlBar.dialog.dismiss();
        }
        if (tphdControlBar.mIsDisableSdkAuthCtrl) {
            android.util.Log.i(TAG, "unAuthUser not to do the switch in up layer return. ");
        } else {
            tphdControlBar.dialog = new CloudPlayerDialog.Builder(tphdControlBar.getContext())
                    .icon(R.drawable.unisdk_ic_bell_white)
                    .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                    .content(String.format(HotFixHandler.getString(R.string.unisdk_dialog_un_auth_user), userName))
                    .cancel(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_cancel))
                    .confirm(HotFixHandler.getString(R.string.unisdk_dialog_un_auth))
                    .confirmListener(new MasterControlCancelListener(tphdControlBar, streamToken)).build();
            tphdControlBar.dialog.show();
        }
    }

    /**
     * Lets an audience member give up its own control. Besides mIsDisableSdkAuthCtrl, it needs the
     * StartConfig extension flag isAudienceCanCloseControl to be true; otherwise it returns after
     * dismissing any open dialog.
     */
    public static void showAudienceCloseSelfAuthDialog(TphdControlBar tphdControlBar, String streamToken) {
        if (tphdControlBar.dialog != null) {
            tphdControlBar.dialog.dismiss();
        }
        if (tphdControlBar.mIsDisableSdkAuthCtrl) {
            android.util.Log.i(TAG, "unAuthUser not to do the switch in up layer return. ");
        } else {
            Bundle expendParams = tphdControlBar.getStartConfigExtParams();

            if (expendParams == null || !expendParams.getBoolean("isAudienceCanCloseControl")) {
                Log.i(TAG, "callAudienceCloseSelfAuth not to do the switch in up layer return. ");
                return;
            }
            tphdControlBar.dialog = new CloudPlayerDialog.Builder(tphdControlBar.getContext())
                    .icon(R.drawable.unisdk_ic_bell_white)
                    .title(HotFixHandler.getString(R.string.unisdk_dialog_tips_title))
                    .content(HotFixHandler.getString(R.string.unisdk_dialog_audience_redaimed_self_permission))
                    .cancel(HotFixHandler.getString(R.string.unisdk_dialog_cloudplay_cancel))
                    .confirm(HotFixHandler.getString(R.string.unisdk_dialog_un_auth))
                    .confirmListener(new AudienceControlCancelListener(tphdControlBar, streamToken)).build();
            tphdControlBar.dialog.show();
        }
    }

    /**
     * Builds the share link, stores it in shareLink and shows it as a QR code with close and copy
     * actions. On the CPC platform the caller's applyToken is used, otherwise the token from
     * CloudAppClient.share(). Without a StartConfig nothing is shown and shareLink keeps its
     * previous value; an empty link also shows nothing.
     */
    public static void showShareQrCode(Context context, String applyToken) {
        StartConfig config = ((CloudSdk) CloudSdk.getInstance()).getStartConfig();

        String shareLinkUrl = null;

        if (config != null) {
            // 根据适配结果区分平台
            if (SPlatform.isCpcPlatform()) {
                shareLink = buildShareLink(applyToken, config);
            } else {
                shareLink = buildShareLink(CloudAppClient.share(), config);
            }

            String device = config.getUserPhoneId();
            Log.i(TAG, " createTphdLiveIM entry " + device);
            if (!TextUtils.isEmpty(device)) {

            }

            shareLinkUrl = shareLink;
        }

        if (TextUtils.isEmpty(shareLinkUrl)) {
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLinkUrl);

        final Dialog dialog = new Dialog(context, R.style.AcsDialog);
        View shareView = View.inflate(context, R.layout.unisdk_view_qrcode, null);
        dialog.setContentView(shareView);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ImageView closeView = shareView.findViewById(R.id.close);
        ImageView codeView = shareView.findViewById(R.id.sq_qr_code);
        TextView copyView = shareView.findViewById(R.id.sq_copy_address);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // QR bitmap generated at 300 pixels from the full link.
        codeView.setImageBitmap(CodeUtils.createQRCode(shareLinkUrl, 300));

        String copyLink = shareLinkUrl;
        // Copy puts the link on the clipboard as plain text and confirms with a toast.
        copyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(HotFixHandler.getString(R.string.unisdk_ui_cloudplay_share_link), copyLink);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(context, HotFixHandler.getString(R.string.unisdk_toast_cloudplay_share_link_copied), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Picks the base address from the SDK's app environment: LOCAL uses the test host, PRO its own
     * host, and PRO_CLUSTER or any other value the cluster host. Then appends s (token), p
     * (package name), k (left blank), t (original token), d (user phone id) and o (user id), each
     * inserted as given.
     */
    public static String buildShareLink(String token, StartConfig config) {

        String cur_domain;

        CloudAppEnv appEnv = ((CloudSdk) CloudSdk.getInstance()).getSdkConfig().getAppEnv();

        if (appEnv == CloudAppEnv.PRO_CLUSTER) {
            cur_domain = "https://cluster.cloudplay.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
        } else if (appEnv == CloudAppEnv.PRO) {
            cur_domain = "https://pro.cloudplay.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
        } else if (appEnv == CloudAppEnv.LOCAL) {
            cur_domain = "https://test.cloudplay.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
        } else {
            cur_domain = "https://cluster.cloudplay.example/fastcloud_h5/game.html?sqcloudsample://open/params?";
        }

        return String.format("%ss=%s&p=%s&k=%s&t=%s&d=%s&o=%s",

                cur_domain,

                token,

                config.getPkgName(),

                "",

                config.getOriginalToken(),

                config.getUserPhoneId(),

                config.getUserId()

        );

    }

    /**
     * Last link from showShareQrCode, or null before any link was built.
     */
    public static String getCurShareLinkUrl() {
        return shareLink;
    }


    /**
     * 获取直播组成员信息
     */
    public List<MemberBean> getListMemberBean() {
        return memberList;
    }

    /**
     * First member flagged new by the latest rebuild, or null when every member was already
     * present.
     */
    public MemberBean getNewUser() {
        for (MemberBean member : memberList) {
            if (member.isNewAdd()) {
                return member;
            }
        }
        return null;
    }

    /**
     * When true, the authorise, revoke, self-release and apply dialogs are not shown, leaving
     * those actions to the SDK's caller.
     */
    public void setDisableSdkAuthCtrl(boolean disable) {
        this.mIsDisableSdkAuthCtrl = disable;
    }
}
