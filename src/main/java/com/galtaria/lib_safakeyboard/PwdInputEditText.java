package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

/**
 * A password field that types through its own SafeFullKeyboard, shown at the bottom of the window
 * in place of the system keyboard.
 */
public class PwdInputEditText extends EditText {

    private final SafeFullKeyboard keyboard;
    private final PopupWindow popupWindow;

    public PwdInputEditText(Context context) {
        this(context, null);
    }

    public PwdInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setShowSoftInputOnFocus(false);
        keyboard = new SafeFullKeyboard(context);
        keyboard.bindPasswordInput(this);
        popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SafeFullKeyboard getKeyboard() {
        return keyboard;
    }

    // 获取焦点时弹出键盘，失去焦点时关闭
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showWindow();
        } else {
            closeWindow();
        }
    }

    // 已有焦点时再次点击，重新弹出键盘
    @Override
    public boolean performClick() {
        showWindow();
        return super.performClick();
    }

    private void showWindow() {
        if (!popupWindow.isShowing()) {
            popupWindow.showAtLocation(this, Gravity.BOTTOM, 0, 0);
        }
    }

    public void closeWindow() {
        popupWindow.dismiss();
    }

    // 在光标处输入
    protected void setKeyBoard(String text) {
        getText().insert(getSelectionStart(), text);
    }

    // 删除光标前的一个字符
    protected void deleteKey() {
        int cursor = getSelectionStart();
        if (cursor > 0) {
            getText().delete(cursor - 1, cursor);
        }
    }
}
