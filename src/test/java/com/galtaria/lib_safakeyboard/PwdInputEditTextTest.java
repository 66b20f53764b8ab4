package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each job run the way an app uses the library: a PwdInputEditText in an Activity, tapped. */
@RunWith(RobolectricTestRunner.class)
public class PwdInputEditTextTest {

    private Activity activity;
    private PwdInputEditText field;

    private void open(AttributeSet attrs) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new PwdInputEditText(activity, attrs);
        activity.setContentView(field);
        shadowOf(Looper.getMainLooper()).idle();
        tap(field);
    }

    private void open() {
        open(Robolectric.buildAttributeSet().build());
    }

    private static void press(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void tap(View view) {
        press(view, MotionEvent.ACTION_DOWN);
        press(view, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapShift(int times, long waitMillis) {
        for (int i = 0; i < times; i++) {
            tap(key(R.id.key_upper));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
    }

    private View key(int id) {
        return field.getKeyboard().findViewById(id);
    }

    private String label(int id) {
        return ((Button) key(id)).getText().toString();
    }

    private void click(int... ids) {
        for (int id : ids) {
            key(id).performClick();
        }
    }

    private String text() {
        return field.getText().toString();
    }

    private boolean showing() {
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.getContentView() == field.getKeyboard();
    }

    /** The keys in the cells (ll_*) of the given rows, in row order. */
    private List<Button> keysOf(int... rowIds) {
        List<Button> keys = new ArrayList<>();
        for (int rowId : rowIds) {
            ViewGroup row = (ViewGroup) key(rowId);
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof ViewGroup) {
                    keys.add((Button) ((ViewGroup) row.getChildAt(i)).getChildAt(0));
                }
            }
        }
        return keys;
    }

    private static String labelsOf(List<Button> keys) {
        StringBuilder labels = new StringBuilder();
        for (Button key : keys) {
            labels.append(key.getText());
        }
        return labels.toString();
    }

    @Test
    public void tapOpensKeyboardInsteadOfSystemOne_finishFocusLossAndCloseWindowClose() {
        open();
        assertTrue(showing());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        click(R.id.key_enter);
        assertFalse(showing());
        tap(field);
        assertTrue(showing());

        field.closeWindow();
        assertFalse(showing());
        tap(field);
        EditText other = new EditText(activity);
        ((ViewGroup) field.getParent()).addView(other);
        other.requestFocus();
        assertFalse(showing());
    }

    @Test
    public void letterKeysTypeLowercaseAtTheCursor() {
        open();
        click(R.id.key_q, R.id.key_m);
        assertEquals(label(R.id.key_q) + label(R.id.key_m), text());
        assertEquals(text().toLowerCase(), text());

        field.setSelection(1);
        click(R.id.key_a);
        assertEquals(label(R.id.key_q) + label(R.id.key_a) + label(R.id.key_m), text());
    }

    @Test
    public void oneShiftTapGivesOneCapital() {
        open();
        tapShift(1, 299);
        assertEquals(label(R.id.key_q).toLowerCase(), label(R.id.key_q));
        tapShift(0, 1);
        assertEquals(label(R.id.key_q).toUpperCase(), label(R.id.key_q));

        click(R.id.key_q, R.id.key_w);
        assertEquals((label(R.id.key_q).toUpperCase() + label(R.id.key_w)), text());
        assertEquals(label(R.id.key_q).toLowerCase(), label(R.id.key_q));
    }

    @Test
    public void doubleShiftTapLocksCapitalsUntilTheNextTap() {
        open();
        tapShift(2, 300);
        click(R.id.key_q, R.id.key_w);
        assertEquals((label(R.id.key_q) + label(R.id.key_w)).toUpperCase(), text());
        assertEquals(label(R.id.key_q).toUpperCase(), label(R.id.key_q));

        tapShift(1, 0);
        click(R.id.key_e);
        assertEquals(label(R.id.key_e).toLowerCase(), label(R.id.key_e));
        assertTrue(text().endsWith(label(R.id.key_e)));
    }

    @Test
    public void symbolPagesTypeTheirLabelsAndAbcReturnsToLetters() {
        open();
        click(R.id.key_abc123);
        assertEquals(View.VISIBLE, key(R.id.kb_symbol).getVisibility());
        assertEquals(View.GONE, key(R.id.kb_abc).getVisibility());
        assertEquals("ABC", label(R.id.key_abc123));
        assertEquals("#+=", label(R.id.key_symbol_2));
        List<Button> symbols = keysOf(R.id.symbol_layout1, R.id.symbol_layout2, R.id.symbol_layout3);
        assertTrue(labelsOf(symbols).matches("(?=.*0)(?=.*-)(?=.*/)(?=.*\\$)(?=.*@)(?=.*\").{25}"));
        click(R.id.key_chr_11, R.id.key_chr_35);
        String typed = label(R.id.key_chr_11) + label(R.id.key_chr_35);
        assertEquals(typed, text());

        click(R.id.key_symbol_2);
        assertEquals("123", label(R.id.key_symbol_2));
        assertTrue(labelsOf(symbols).matches("(?=.*\\[)(?=.*\\{)(?=.*#)(?=.*%)(?=.*\\^)(?=.*=).{25}"));
        click(R.id.key_chr_23);
        assertEquals(typed + label(R.id.key_chr_23), text());

        click(R.id.key_symbol_2);
        assertEquals("#+=", label(R.id.key_symbol_2));
        assertTrue(labelsOf(symbols).contains("@"));

        click(R.id.key_abc123);
        assertEquals(View.VISIBLE, key(R.id.kb_abc).getVisibility());
        assertEquals("123", label(R.id.key_abc123));
        assertEquals(label(R.id.key_q).toLowerCase(), label(R.id.key_q));
    }

    @Test
    public void numberPadTypesDigitsAndDeletes() {
        open();
        field.getKeyboard().setKeyboardType(1, 0);
        assertEquals(View.VISIBLE, key(R.id.kb_num).getVisibility());
        assertEquals(View.GONE, key(R.id.kb_commonkey).getVisibility());
        click(R.id.key_1, R.id.key_0, R.id.key_5);
        assertEquals(label(R.id.key_1) + label(R.id.key_0) + label(R.id.key_5), text());
        assertTrue(text().matches("[0-9]{3}"));
        click(R.id.key_del);
        assertEquals(label(R.id.key_1) + label(R.id.key_0), text());
    }

    @Test
    public void deleteKeysRemoveTheCharacterBeforeTheCursor() {
        open();
        click(R.id.key_abc_del);
        assertEquals("", text());

        field.setText("abcd");
        field.setSelection(2);
        click(R.id.key_abc_del);
        assertEquals("acd", text());
        click(R.id.key_abc123, R.id.key_symbol_del);
        assertEquals("cd", text());
        click(R.id.key_symbol_del);
        assertEquals("cd", text());
    }

    @Test
    public void spaceTypesASpace() {
        open();
        click(R.id.key_q, R.id.key_space);
        assertEquals(label(R.id.key_q) + " ", text());
    }

    @Test
    public void finishCallsTheListenerOnceTagged() {
        open();
        final int[] calls = {0};
        field.getKeyboard().setOnFinishButtonEvent(() -> calls[0]++);
        field.getKeyboard().setFinishButtonEventTag(1, "Go");
        assertEquals("Go", label(R.id.key_enter));
        click(R.id.key_enter);
        assertEquals(1, calls[0]);
        assertTrue(showing());
    }
}
