/*
 * A password EditText that suppresses the system soft keyboard and shows its own SafeFullKeyboard
 * in a PopupWindow at the bottom of the window. Gaining focus or a click opens the popup, and
 * losing focus or calling closeWindow dismisses it. The constructor binds the keyboard to this
 * field and styles it from XML attributes before the popup wraps it. setKeyBoard and deleteKey
 * edit the text at the selection start.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.content.res.TypedArray;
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

    /**
     * Created and bound in the constructor, then styled by applyAttributes; the same instance is
     * the popup's content view.
     */
    private final SafeFullKeyboard keyboard;
    private final PopupWindow popupWindow;

    public PwdInputEditText(Context context) {
        this(context, null);
    }

    public PwdInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stops focus from raising the system IME, so only the popup keyboard appears.
        setShowSoftInputOnFocus(false);
        keyboard = new SafeFullKeyboard(context);
        keyboard.bindPasswordInput(this);
        // Styling runs after bindPasswordInput, so the keyboard already knows its field when these
        // setters run.
        applyAttributes(context.obtainStyledAttributes(attrs, R.styleable.PwdInputEditText));
        // Full window width, and height that wraps the keyboard's own layout.
        popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // 按setter注释要求的顺序设置键盘属性，setShuffleNeeded放最后
    private void applyAttributes(TypedArray a) {
        keyboard.setKeyboardBtDownProp(a.getInt(R.styleable.PwdInputEditText_touchMode, 0));
        keyboard.setKeyBoardBg(a.getResourceId(R.styleable.PwdInputEditText_keyBoardBg, 0));
        keyboard.setNumKeyBg(a.getResourceId(R.styleable.PwdInputEditText_numKeyBg, 0));
        keyboard.setNumKeyTextColor(a.getResourceId(R.styleable.PwdInputEditText_numKeyTextColor, 0));
        keyboard.setLetterAndSymbolKeyBg(a.getResourceId(R.styleable.PwdInputEditText_letterSymbolKeyBg, 0));
        keyboard.setLetterAndSymbolKeyTextColor(a.getResourceId(R.styleable.PwdInputEditText_letterSymbolKeyTextColor, 0));
        keyboard.setLowercaseKeybg(a.getResourceId(R.styleable.PwdInputEditText_lowercaseKeyBg, 0));
        keyboard.setUppercaseKeybg(a.getResourceId(R.styleable.PwdInputEditText_uppercaseKeyBg, 0));
        keyboard.setOneLetterUppercaseKeybg(a.getResourceId(R.styleable.PwdInputEditText_oneLetterUppercaseKeyBg, 0));
        // The delete keys are styled only when the attribute is given, so an absent one keeps the
        // built-in delete image.
        int letterDeleteKeyBg = a.getResourceId(R.styleable.PwdInputEditText_letterDeleteKeyBg, 0);
        if (letterDeleteKeyBg != 0) {
            keyboard.setLetterDeleteKeyBg(letterDeleteKeyBg);
        }
        int numDeleteKeyBg = a.getResourceId(R.styleable.PwdInputEditText_numDeleteKeyBg, 0);
        if (numDeleteKeyBg != 0) {
            keyboard.setNumDeleteKeyBg(numDeleteKeyBg);
        }
        keyboard.setTouchSoundOn(a.getBoolean(R.styleable.PwdInputEditText_touchSoundOn, false));
        keyboard.setTouchMusic(a.getResourceId(R.styleable.PwdInputEditText_touchMusic, 0));
        keyboard.setKeyboardType(a.getInt(R.styleable.PwdInputEditText_keyboardType, 0),
                a.getInt(R.styleable.PwdInputEditText_keyboardTypeSub, 0));
        keyboard.setShuffleNeeded(a.getBoolean(R.styleable.PwdInputEditText_shuffleNeeded, false));
        // Every attribute is read above this line, because the TypedArray must not be used after
        // recycle.
        a.recycle();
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
        // The guard keeps a click on an already focused field from showing the popup a second
        // time.
        if (!popupWindow.isShowing()) {
            // The offsets are 0, so the popup sits flush with the bottom of the window that holds
            // this view.
            popupWindow.showAtLocation(this, Gravity.BOTTOM, 0, 0);
        }
    }

    public void closeWindow() {
        popupWindow.dismiss();
    }

    // 在光标处输入
    protected void setKeyBoard(String text) {
        // Inserts at the selection start and leaves any selected range in place rather than
        // replacing it.
        getText().insert(getSelectionStart(), text);
    }

    // 删除光标前的一个字符
    protected void deleteKey() {
        // With "abcd" and the cursor at 2, this removes index 1 and leaves "acd". At cursor 0
        // nothing changes.
        int cursor = getSelectionStart();
        if (cursor > 0) {
            getText().delete(cursor - 1, cursor);
        }
    }
}
