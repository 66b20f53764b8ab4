/*
 * Robolectric tests drive the library as an app would: a PwdInputEditText placed in a real
 * Activity and tapped to open its keyboard popup. open builds a fresh activity and field for each
 * configuration, so one test can reopen with other attributes. Helpers find keys by id inside
 * field.getKeyboard() and click them directly. They check the typed text against the labels the
 * keys show, so shuffled or cased labels need no fixed strings. Timed behaviour such as shift's
 * double tap is tested by advancing the main looper clock.
 */
package com.galtaria.lib_safakeyboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Builds a new activity each time, so earlier fields and popups play no part. The looper is
     * idled so the view is attached before the tap that focuses it and shows the popup.
     */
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
        // Both times are 0 and the position is (0, 0), which is enough for views that react to the
        // action alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void tap(View view) {
        press(view, MotionEvent.ACTION_DOWN);
        press(view, MotionEvent.ACTION_UP);
        // Click handling from ACTION_UP is posted to the main looper, so idling runs it before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps shift, then advances the clock by waitMillis. The tests show a single tap changes the
     * labels only once 300 ms have passed, which is the window in which a second tap locks
     * capitals.
     */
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
            // performClick skips touch dispatch, so these clicks raise no key preview and need no
            // looper idle.
            key(id).performClick();
        }
    }

    private String text() {
        return field.getText().toString();
    }

    private boolean showing() {
        // Robolectric records the most recently shown popup. Checking its content view tells the
        // keyboard's popup apart from any other popup.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && popup.getContentView() == field.getKeyboard();
    }

    /** The keys in the cells (ll_*) of the given rows, in row order. */
    private List<Button> keysOf(int... rowIds) {
        List<Button> keys = new ArrayList<>();
        for (int rowId : rowIds) {
            ViewGroup row = (ViewGroup) key(rowId);
            for (int i = 0; i < row.getChildCount(); i++) {
                // Only ViewGroup children count as cells, and the key is each cell's first child.
                // Keys placed straight in a row are skipped.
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
        // The system IME stays hidden because the field turns off soft input on focus.
        assertFalse(shadowOf(imm).isSoftInputVisible());

        // With no finish tag set, the enter key closes the popup.
        click(R.id.key_enter);
        assertFalse(showing());
        tap(field);
        assertTrue(showing());

        field.closeWindow();
        assertFalse(showing());
        tap(field);
        // A second EditText is added and focused so the field loses focus through onFocusChanged.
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

        // Moves the cursor between the two letters, so the next key inserts there instead of
        // appending.
        field.setSelection(1);
        click(R.id.key_a);
        assertEquals(label(R.id.key_q) + label(R.id.key_a) + label(R.id.key_m), text());
    }

    @Test
    public void oneShiftTapGivesOneCapital() {
        open();
        // After 299 ms the single tap has not taken effect yet; one more millisecond reaches 300
        // and the labels become capitals.
        tapShift(1, 299);
        assertEquals(label(R.id.key_q).toLowerCase(), label(R.id.key_q));
        tapShift(0, 1);
        assertEquals(label(R.id.key_q).toUpperCase(), label(R.id.key_q));

        click(R.id.key_q, R.id.key_w);
        assertEquals((label(R.id.key_q).toUpperCase() + label(R.id.key_w)), text());
        // The capital applies to one letter only; after it is typed, the labels return to
        // lowercase.
        assertEquals(label(R.id.key_q).toLowerCase(), label(R.id.key_q));
    }

    @Test
    public void doubleShiftTapLocksCapitalsUntilTheNextTap() {
        open();
        tapShift(2, 300);
        click(R.id.key_q, R.id.key_w);
        assertEquals((label(R.id.key_q) + label(R.id.key_w)).toUpperCase(), text());
        assertEquals(label(R.id.key_q).toUpperCase(), label(R.id.key_q));

        // From the locked state, a single tap returns to lowercase with no wait.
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
        // The lookaheads check that certain symbols are present in any order, and .{25} fixes the
        // count at 25 keys. Shuffled layouts pass too.
        assertTrue(labelsOf(symbols).matches("(?=.*0)(?=.*-)(?=.*/)(?=.*\\$)(?=.*@)(?=.*\").{25}"));
        click(R.id.key_chr_11, R.id.key_chr_35);
        String typed = label(R.id.key_chr_11) + label(R.id.key_chr_35);
        assertEquals(typed, text());

        // key_symbol_2 switches between the two symbol pages, and its label names the page it
        // leads to.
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
        // keyboardType 1 opens the number pad and hides the shared key rows.
        open(Robolectric.buildAttributeSet().addAttribute(R.attr.keyboardType, "1").build());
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
        // Deleting in empty text is a no-op.
        click(R.id.key_abc_del);
        assertEquals("", text());

        field.setText("abcd");
        field.setSelection(2);
        click(R.id.key_abc_del);
        assertEquals("acd", text());
        // The symbol page's delete acts on the same cursor, now at 1 after the earlier delete, so
        // "a" goes. At cursor 0 the next delete changes nothing.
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
        // Tag 1 relabels enter as "Go". Unlike the untagged default, the press calls the listener
        // once and leaves the popup open.
        field.getKeyboard().setFinishButtonEventTag(1, "Go");
        assertEquals("Go", label(R.id.key_enter));
        click(R.id.key_enter);
        assertEquals(1, calls[0]);
        assertTrue(showing());
    }

    @Test
    public void shuffledKeysEachTypeTheLabelTheyShow() {
        open(Robolectric.buildAttributeSet().addAttribute(R.attr.shuffleNeeded, "true").build());
        assertTypesShuffledLabels(keysOf(R.id.re1_layout1, R.id.re1_layout2, R.id.re1_layout3),
                "qwertyuiopasdfghjklzxcvbnm");
        click(R.id.key_abc123);
        assertTypesShuffledLabels(keysOf(R.id.symbol_layout1, R.id.symbol_layout2, R.id.symbol_layout3),
                "1234567890-/:;()$&@\".,?!'");

        open(Robolectric.buildAttributeSet().addAttribute(R.attr.shuffleNeeded, "true")
                .addAttribute(R.attr.keyboardType, "1").build());
        List<Button> digits = new ArrayList<>();
        for (int id : new int[] {R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5,
                R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9, R.id.key_0}) {
            digits.add((Button) key(id));
        }
        assertTypesShuffledLabels(digits, "1234567890");
    }

    private void assertTypesShuffledLabels(List<Button> keys, String inOrder) {
        String labels = labelsOf(keys);
        // The labels must differ from the in-order string, and sorted they must match it, so the
        // set of characters is kept.
        assertNotEquals(inOrder, labels);
        char[] sorted = labels.toCharArray();
        char[] expected = inOrder.toCharArray();
        Arrays.sort(sorted);
        Arrays.sort(expected);
        assertArrayEquals(expected, sorted);
        field.setText("");
        // Clicking the keys in display order must type exactly the labels they show.
        for (Button key : keys) {
            key.performClick();
        }
        assertEquals(labels, text());
    }

    /** The label that the preview shows while the key is held, or null; it hides on release. */
    private String previewWhilePressed(int id) {
        View preview = key(R.id.txt_preview);
        press(key(id), MotionEvent.ACTION_DOWN);
        // Read right after ACTION_DOWN, with no idle, because the preview shows while the key is
        // held.
        String shown = preview.getVisibility() == View.VISIBLE ? ((TextView) preview).getText().toString() : null;
        press(key(id), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, preview.getVisibility());
        return shown;
    }

    @Test
    public void pressingALetterOrSymbolKeyPreviewsItsLabelUnlessTouchModeIsSet() {
        open();
        assertEquals(label(R.id.key_q), previewWhilePressed(R.id.key_q));
        click(R.id.key_abc123);
        assertEquals(label(R.id.key_chr_35), previewWhilePressed(R.id.key_chr_35));

        // touchMode 1 is passed to setKeyboardBtDownProp and turns the preview off.
        open(Robolectric.buildAttributeSet().addAttribute(R.attr.touchMode, "1").build());
        assertNull(previewWhilePressed(R.id.key_q));
    }

    private boolean played(int resId) throws ReflectiveOperationException {
        // Reads the keyboard's private soundPool field by reflection, so this breaks if that field
        // is renamed. The shadow records which resource ids were played.
        Field soundPool = SafeFullKeyboard.class.getDeclaredField("soundPool");
        soundPool.setAccessible(true);
        return shadowOf((SoundPool) soundPool.get(field.getKeyboard())).wasResourcePlayed(resId);
    }

    @Test
    public void touchSoundPlaysTheClickOrTheGivenMusic() throws ReflectiveOperationException {
        open();
        click(R.id.key_q);
        // Touch sound is off by default.
        assertFalse(played(R.raw.dtmf));

        open(Robolectric.buildAttributeSet().addAttribute(R.attr.touchSoundOn, "true").build());
        click(R.id.key_space);
        assertTrue(played(R.raw.dtmf));

        open(Robolectric.buildAttributeSet().addAttribute(R.attr.touchSoundOn, "true")
                .addAttribute(R.attr.touchMusic, "@android:raw/nodomain").build());
        click(R.id.key_abc_del);
        assertTrue(played(android.R.raw.nodomain));
        assertFalse(played(R.raw.dtmf));
    }

    private int color(View view, boolean image) {
        // The delete keys are ImageViews that carry their colour as the image drawable, while
        // other keys carry it as the background.
        return ((ColorDrawable) (image ? ((ImageView) view).getDrawable() : view.getBackground())).getColor();
    }

    private void assertColor(int colorId, boolean image, int... viewIds) {
        for (int id : viewIds) {
            assertEquals(activity.getColor(colorId), color(key(id), image));
        }
    }

    @Test
    public void lookAttributesRestyleTheKeyboardAndAbsentOnesKeepTheBuiltInLook() {
        open();
        // With no look attributes, key text is black, shift shows its drawable and the letter area
        // has no background.
        assertEquals(Color.BLACK, ((Button) key(R.id.key_q)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((Button) key(R.id.key_1)).getCurrentTextColor());
        assertNotNull(((ImageView) key(R.id.key_upper)).getDrawable());
        assertNull(key(R.id.re1).getBackground());

        open(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keyBoardBg, "@android:color/holo_blue_light")
                .addAttribute(R.attr.letterSymbolKeyBg, "@android:color/holo_green_light")
                .addAttribute(R.attr.letterSymbolKeyTextColor, "@android:color/holo_red_dark")
                .addAttribute(R.attr.numKeyBg, "@android:color/holo_orange_light")
                .addAttribute(R.attr.numKeyTextColor, "@android:color/holo_purple")
                .addAttribute(R.attr.lowercaseKeyBg, "@android:color/darker_gray")
                .addAttribute(R.attr.oneLetterUppercaseKeyBg, "@android:color/holo_green_dark")
                .addAttribute(R.attr.uppercaseKeyBg, "@android:color/holo_red_light")
                .addAttribute(R.attr.letterDeleteKeyBg, "@android:color/holo_blue_dark")
                .addAttribute(R.attr.numDeleteKeyBg, "@android:color/holo_orange_dark").build());
        assertColor(android.R.color.holo_blue_light, false, R.id.re1, R.id.rl_symbol, R.id.layoutNum, R.id.ll_keyboard_content);
        assertColor(android.R.color.holo_green_light, false, R.id.key_q, R.id.key_chr_11);
        assertEquals(activity.getColor(android.R.color.holo_red_dark), ((Button) key(R.id.key_chr_35)).getCurrentTextColor());
        assertColor(android.R.color.holo_orange_light, false, R.id.key_1, R.id.key_0);
        assertEquals(activity.getColor(android.R.color.holo_purple), ((Button) key(R.id.key_9)).getCurrentTextColor());
        assertColor(android.R.color.holo_blue_dark, true, R.id.key_abc_del, R.id.key_symbol_del);
        assertColor(android.R.color.holo_orange_dark, true, R.id.key_del);

        // The lowercase shift background replaces the built-in shift image.
        assertColor(android.R.color.darker_gray, false, R.id.key_upper);
        assertNull(((ImageView) key(R.id.key_upper)).getDrawable());
        // Each wait of 300 ms lets a single tap take effect. The final double tap falls within one
        // window and locks capitals, which shows the uppercase background.
        tapShift(1, 300);
        assertColor(android.R.color.holo_green_dark, false, R.id.key_upper);
        tapShift(1, 300);
        tapShift(2, 300);
        assertColor(android.R.color.holo_red_light, false, R.id.key_upper);
    }

    @Test
    public void keyboardTypeSubOpensOnLockedCapitalsOrTheSymbolPage() {
        // keyboardTypeSub 1 opens on locked capitals, so both letters come out uppercase without
        // pressing shift.
        open(Robolectric.buildAttributeSet().addAttribute(R.attr.keyboardTypeSub, "1").build());
        click(R.id.key_q, R.id.key_w);
        assertEquals((label(R.id.key_q) + label(R.id.key_w)).toUpperCase(), text());
        assertEquals(label(R.id.key_q).toUpperCase(), label(R.id.key_q));

        // keyboardTypeSub 2 opens on the symbol page instead of letters.
        open(Robolectric.buildAttributeSet().addAttribute(R.attr.keyboardTypeSub, "2").build());
        assertEquals(View.VISIBLE, key(R.id.kb_symbol).getVisibility());
        assertEquals(View.GONE, key(R.id.kb_abc).getVisibility());
    }
}
