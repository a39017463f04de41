/*
 * An EditText that forwards what the user types to AcsInputEx instead of keeping it. Key events go
 * out through onKey. Committed text goes out through afterTextChanged, after which the field is
 * emptied. A single-character backspace from the input method is turned into a delete key code by
 * KeyInputConnection. open, close and toggle manage the field's visibility and the soft keyboard.
 * They cast getContext() to Activity, so the view must be created with an Activity context.
 */
package com.cylara.acsdk.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zallevan.client.player.LogBuilderUtils;
import com.cylara.acsdk.adapter.AcsInputEx;
import com.cylara.acsdk.media.MediaHelper;
import com.cylara.utils.Log;


public class SoftInputView extends EditText implements View.OnKeyListener, TextWatcher {
    public SoftInputView(Context context) {
        super(context);
    }

    public SoftInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listeners are added on attach and removed on detach, so reattaching never registers this
        // view twice.
        setOnKeyListener(this);
        addTextChangedListener(this);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo info) {
        return new KeyInputConnection(super.onCreateInputConnection(info), true);
    }

    @Override
    public void onDetachedFromWindow() {
        setOnKeyListener(null);
        removeTextChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        AcsInputEx.sendKeyEvent(keyEvent);
        // Returning true consumes every key, so the EditText never edits its own text from key
        // events.
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (editable != null && editable.length() > 0) {
            AcsInputEx.sendText(editable.toString());
            // Clearing the field calls afterTextChanged again with empty text, which the length
            // check ignores.
            setText("");
        }
    }

    /**
     * @param type 输入框类型
     */
    public void open(final int type)
    {
        // android.R.raw.loaderror and any non-positive type close the field; any other value picks
        // an input mode.
        if (android.R.raw.loaderror != type && type > 0)
        {
            applyInputMode(type);
        }
        else
        {
            close(false);
        }
    }

    public void close(boolean isForceClose) {
        hideKeyboard((Activity) this.getContext(), this, isForceClose);
        this.setVisibility(View.GONE);
    }

    public void toggle() {
        // A hidden field opens in the default text mode (nodomain); a shown one is closed without
        // forcing.
        open(getVisibility() == View.GONE ? android.R.raw.nodomain : android.R.raw.loaderror);
    }

    private void applyInputMode(int inputMode)
    {
        // Two fixed codes and nodomain map to preset input types, and any other positive value is
        // used directly as an InputType. A non-positive value returns without showing the field.
        if (17825794 == inputMode)
        {
            // 大小写输入
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        else if (17825795 == inputMode)
        {
            // 数字输入
            setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if (android.R.raw.nodomain == inputMode)
        {
            // 默认文本输入
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        }
        else if(inputMode >0){
            setInputType(inputMode);
        } else {
            return;
        }
        // The field is emptied before it is shown, and the resulting empty change sends nothing.
        setText("");
        setVisibility(View.VISIBLE);
        showKeyboard((Activity) this.getContext(), this);
    }

    public static void showKeyboard(Activity activity, View target) {
        // The view takes focus first, so the keyboard is shown for this field.
        target.requestFocus();
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        Log.info("SoftInputView", "imm.showSoftInput()");
        imm.showSoftInput(target, InputMethodManager.SHOW_FORCED);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static boolean isKeyboardVisible(final Activity activity)
    {
        return isKeyboardVisible(activity.getWindow().getDecorView());
    }

    private static boolean isKeyboardVisible(final View contentView)
    {
        final Rect r = new Rect();
        //r will be populated with the coordinates of your view that area still visible.
        contentView.getWindowVisibleDisplayFrame(r);

        // Example: on a 2000-pixel display the threshold is 300; a decor view 2000 high with a
        // visible frame ending at 1200 gives a difference of 800, so the keyboard counts as
        // visible.
        final int heightDiff = contentView.getHeight() - r.bottom;
        DisplayMetrics displayMetrics = MediaHelper.getDisplayMetrics();
        int softkeyboardVisibleThreshold = (int) (displayMetrics.heightPixels * 0.15);

        LogBuilderUtils.appendAndLog(new StringBuilder("").append(displayMetrics.heightPixels)
                .append("").append(contentView.getHeight()).append("")
                .append(r.bottom).append("").
                append(softkeyboardVisibleThreshold).append(""), heightDiff, "SoftInputView");
        return heightDiff > softkeyboardVisibleThreshold; // if more than 15% of the screen, its probably a keyboard...
    }

    public static void hideKeyboard(Activity activity, View target, boolean force) {
        // Without force, nothing happens when the keyboard already looks hidden.
        if (!force && !isKeyboardVisible(activity)) {
            return;
        }
        // A null target falls back to the focused view, then to the decor view, so a window token
        // is always available.
        if (target == null) {
            //获得当前获得焦点的View
            target = activity.getCurrentFocus();
            if (target == null) {
                target = activity.getWindow().getDecorView();
            }
        }
        if (target != null) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            Log.info("SoftInputView", "imm.hideSoftInputFromWindow(), force:" + force);
            imm.hideSoftInputFromWindow(target.getApplicationWindowToken(), 0);
        }
    }

    public static class KeyInputConnection
            extends InputConnectionWrapper {

        public KeyInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // sometimes, the real key event cannot be triggered .
            // magic code for backspace
            if (beforeLength == 1 && afterLength == 0) {
                AcsInputEx.sendKeyCode(KeyEvent.KEYCODE_DEL);
                return true;
            } else {
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            return super.sendKeyEvent(event);
        }
    }
}
