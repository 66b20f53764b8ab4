/*
 * Turns a FrameLayout into an on-screen keyboard with lowercase, caps-lock, one-shot-uppercase,
 * two symbol pages and a digit pad, and sends each tapped character to a bound PwdInputEditText.
 * setKeyboardType picks the visible panel through setmKeyBoardType, which also writes key labels
 * from the static character arrays. onClick maps the tapped view id back to its index in the
 * matching id array and reads the character at that same index, so labels and input always come
 * from one array. onTouch shows a preview bubble over pressed letter and symbol keys and tells a
 * single shift tap from a double tap with a 300 ms timer. bindPasswordInput must run before any
 * key is clicked, because onClick uses passwordInput directly.
 */
package com.galtaria.lib_safakeyboard;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.galtaria.lib_safakeyboard.DensityUtil.dp2px_HeightAdaptive;
import static com.galtaria.lib_safakeyboard.DensityUtil.dp2px_WidthAdaptive;

/**
 * Every key gets this view as its click listener, and letter, symbol and shift keys also get it as
 * their touch listener, so all input passes through onClick and onTouch.
 */
public final class SafeFullKeyboard extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    
    /**
     * Receives characters, deletions and close requests from onClick; stays null until
     * bindPasswordInput is called.
     */
    protected PwdInputEditText passwordInput;
    private Context context;
    /**
     * Holds the 26 letter ids followed by the 25 symbol ids, filled once in initViews; onTouch
     * uses it to decide which keys get a preview, and the letter/symbol styling setters loop over
     * it.
     */
    private List<Integer> keyIds;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;
    private LinearLayout symbolLayout1;
    private LinearLayout symbolLayout2;
    private LinearLayout symbolLayout3;
    /**
     * Container of the most recently pressed letter or symbol key, looked up on ACTION_DOWN.
     */
    private LinearLayout pressedLayout;
    private TextView previewText;
    private final int previewOffset = 200;

    /**
     * Key ids in QWERTY row order; index i here matches letterLayoutIds[i] and letters[i].
     */
    private static final Integer[] letterKeyIds = new Integer[] {
            R.id.key_q, R.id.key_w, R.id.key_e, R.id.key_r, R.id.key_t, R.id.key_y,
            R.id.key_u, R.id.key_i, R.id.key_o, R.id.key_p, R.id.key_a, R.id.key_s,
            R.id.key_d, R.id.key_f, R.id.key_g, R.id.key_h, R.id.key_j, R.id.key_k,
            R.id.key_l, R.id.key_z, R.id.key_x, R.id.key_c, R.id.key_v, R.id.key_b,
            R.id.key_n, R.id.key_m
    };
    /**
     * Parent layouts of the letter keys, in the same order as letterKeyIds, used to find the
     * pressed key's container.
     */
    private static final Integer[] letterLayoutIds = new Integer[] {
            R.id.ll_q, R.id.ll_w, R.id.ll_e, R.id.ll_r, R.id.ll_t, R.id.ll_y,
            R.id.ll_u, R.id.ll_i, R.id.ll_o, R.id.ll_p, R.id.ll_a, R.id.ll_s,
            R.id.ll_d, R.id.ll_f, R.id.ll_g, R.id.ll_h, R.id.ll_j, R.id.ll_k,
            R.id.ll_l, R.id.ll_z, R.id.ll_x, R.id.ll_c, R.id.ll_v, R.id.ll_b,
            R.id.ll_n, R.id.ll_m
    };
    /**
     * Not final because shuffling reorders its contents in place; being static, that order is
     * shared by every instance of this keyboard.
     */
    private static String[] letters = new String[] {
            "q", "w", "e", "r", "t", "y", "u", "i", "o", "p",
            "a", "s", "d", "f", "g", "h", "j", "k", "l",
            "z", "x", "c", "v", "b", "n", "m"
    };


    // 数字符号键盘
    private static Integer[] symbolKeyIds = new Integer[] {
            R.id.key_chr_11, R.id.key_chr_12, R.id.key_chr_13, R.id.key_chr_14, R.id.key_chr_15,
            R.id.key_chr_16, R.id.key_chr_17, R.id.key_chr_18, R.id.key_chr_19, R.id.key_chr_1a,
            R.id.key_chr_21, R.id.key_chr_22, R.id.key_chr_23, R.id.key_chr_24, R.id.key_chr_25,
            R.id.key_chr_26, R.id.key_chr_27, R.id.key_chr_28, R.id.key_chr_29, R.id.key_chr_2a,
            R.id.key_chr_31, R.id.key_chr_32, R.id.key_chr_33, R.id.key_chr_34, R.id.key_chr_35
    };
    /**
     * Parent layouts of the symbol keys, parallel to symbolKeyIds.
     */
    private static Integer[] symbolLayoutIds = new Integer[] {
            R.id.ll_chr_11, R.id.ll_chr_12, R.id.ll_chr_13, R.id.ll_chr_14, R.id.ll_chr_15,
            R.id.ll_chr_16, R.id.ll_chr_17, R.id.ll_chr_18, R.id.ll_chr_19, R.id.ll_chr_1a,
            R.id.ll_chr_21, R.id.ll_chr_22, R.id.ll_chr_23, R.id.ll_chr_24, R.id.ll_chr_25,
            R.id.ll_chr_26, R.id.ll_chr_27, R.id.ll_chr_28, R.id.ll_chr_29, R.id.ll_chr_2a,
            R.id.ll_chr_31, R.id.ll_chr_32, R.id.ll_chr_33, R.id.ll_chr_34, R.id.ll_chr_35
    };
    /**
     * Labels for symbol page 1, one per entry of symbolKeyIds (25 in all); onClick reads this
     * array in MODE_CHR_1.
     */
    private static String[] symbolChars = new String[] {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "-", "/", ":", ";",
            "(", ")", "$", "&", "@", "\"", ".", ",", "?", "!", "'"
    };
    /**
     * Labels for symbol page 2, read by onClick in MODE_CHR_2; its last five entries are the same
     * as page 1's.
     */
    private static String[] extendedSymbolChars = new String[] {
            "[", "]", "{", "}", "#", "%", "^", "*", "+", "=", "_", "\\", "|", "~",
            "<", ">", "€", "£", "¥", "•", ".", ",", "?", "!", "'"
    };

    // 数字键盘
    private static final Integer[] numberKeyIds = new Integer[] {
            R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7,
            R.id.key_8, R.id.key_9, R.id.key_0
    };
    /**
     * Digit labels parallel to numberKeyIds; static and reordered in place when shuffling is on.
     */
    private static String[] digits = new String[] {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
    };

    // 自定义背景
    private int keyBoardBg = 0;
    /**
     * A value of 0 in these background fields means "keep the default drawable"; a non-zero value
     * is a drawable resource id.
     */
    private int lowercaseKeyBg = 0;
    private int uppercaseKeyBg = 0;
    private int oneLetterUppercaseKeyBg = 0;
    private int letterSymbolKeyBg = 0;
    private int letterSymbolKeyTextColor = 0;

    // 其他属性
    private int finishMode,touchMode ;// 完成按钮类型,0为默认行为，1自定义回调
    /**
     * When true, each call to setLetterKeys, setNumKeys or setSymbolKeys reshuffles the labels of
     * the panel it fills.
     */
    private boolean shuffleNeeded; // 键盘顺序是否为乱序
    /**
     * Current panel and letter case; onClick uses it to pick which id and character arrays to
     * search.
     */
    private KeyboardMode mode;
    private FinishButtonListener finishListener;
    // 完成按钮监听
    public interface FinishButtonListener {
        /**
         * Called from onClick on the enter key only when finishMode is non-zero.
         */
        void onFinishButtonClick();
    }
    // 设置确认按钮的回调
    public void setOnFinishButtonEvent(FinishButtonListener listener) {
        this.finishListener = listener;
    }

    /**
     * Off by default; when on, onClick plays soundId on every click.
     */
    private boolean touchSoundOn; //是否开启触摸音效
    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.load; setTouchMusic unloads it and replaces it.
     */
    private int soundId;


    // 键盘模式
    private enum KeyboardMode {
        /**
         * The three ABC modes share the letter panel and differ only in case handling; CHR_1 and
         * CHR_2 share the symbol panel.
         */
        MODE_ABC_LOW, MODE_ABC_UP, MODE_ABC_ONELETTERUP, MODE_CHR_1, MODE_CHR_2, MODE_NUM;
    }
    
    /**
     * Builds the views and then shows the lowercase letter panel, since type 0 with sub-type 0
     * maps to setmKeyBoardType(0).
     */
    protected SafeFullKeyboard(Context context) {
        super(context);
        this.context = context;
        initViews();
        setKeyboardType(0,0);
    }
    
    protected SafeFullKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        setKeyboardType(0,0);
    }
    
    /**
     * Must be called before the first key click, since onClick sends everything to this input.
     */
    protected void bindPasswordInput(PwdInputEditText passwordInput) {
        this.passwordInput = passwordInput;
    }

    // 初始化View
    private void initViews() {
        // The pool allows up to 10 simultaneous streams on the system audio stream; the bundled
        // dtmf sound is loaded as the default touch sound.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
        soundId = soundPool.load(this.context, R.raw.dtmf, 1);
        // Clears any earlier children so the frame holds exactly one inflated keyboard tree.
        this.removeAllViews();
        keyIds = new ArrayList<>();
        // Inflated with no parent and then added, so the layout becomes this frame's only child.
        View keyboard = inflate(getContext(), R.layout.keyboard, null);
        addView(keyboard);
        previewText = (TextView) findViewById(R.id.txt_preview);
        
        // init the layouts
        layout1 = (LinearLayout) findViewById(R.id.re1_layout1);
        layout2 = (LinearLayout) findViewById(R.id.re1_layout2);
        layout3 = (LinearLayout) findViewById(R.id.re1_layout3);

        symbolLayout1 = (LinearLayout) findViewById(R.id.symbol_layout1);
        symbolLayout2 = (LinearLayout) findViewById(R.id.symbol_layout2);
        symbolLayout3 = (LinearLayout) findViewById(R.id.symbol_layout3);

        // common keys
        findViewById(R.id.key_del).setOnClickListener(this);
            
        // Shift, letter-panel delete, space and enter are shared controls; their clicks are routed
        // by id in onClick.
        for (int id : new int[]{
                R.id.key_upper, R.id.key_abc_del, R.id.key_space, R.id.key_enter
        }) {
            findViewById(id).setOnClickListener(this);
        }
        // Shift also needs touch events, because case switching is decided on ACTION_UP in onTouch
        // and onClick ignores this key.
        findViewById(R.id.key_upper).setOnTouchListener(this);
        // Delete, page switch and ABC/123 switch on the symbol panel.
        for (int id : new int[]{
                R.id.key_symbol_del, R.id.key_symbol_2, R.id.key_abc123
        }) {
            findViewById(id).setOnClickListener(this);
        }
        
        // Only the ids are collected here; labels and listeners for letter, symbol and digit keys
        // are set later by setLetterKeys, setSymbolKeys and setNumKeys.
        for (int letterId = 0; letterId < letterKeyIds.length; letterId++) {
            keyIds.add(letterKeyIds[letterId]);
        }
        for (int symId = 0; symId < symbolKeyIds.length; symId++) {
            keyIds.add(symbolKeyIds[symId]);
        }
    }

    /**
     * Toggles between the two symbol pages using the mode passed in: from CHR_1 it shows
     * extendedSymbolChars and labels the switch key "123"; from any other mode it shows
     * symbolChars and restores the string resource label.
     */
    private void switchSymbolMode(KeyboardMode mode) {
        if (mode == KeyboardMode.MODE_CHR_1) {
            this.mode = KeyboardMode.MODE_CHR_2;
            ((Button) findViewById(R.id.key_symbol_2)).setText("123");
            setSymbolKeys(extendedSymbolChars);
        } else {
            this.mode = KeyboardMode.MODE_CHR_1;
            ((Button) findViewById(R.id.key_symbol_2)).setText(getResources().getString(R.string.safe_keyboard_key_symbol));
            setSymbolKeys(symbolChars);
        }
    }
    
    /**
     * Arrays.asList returns a list backed by digits, so Collections.shuffle reorders the static
     * array itself and toArray writes the same order back into it. That keeps digits[i] equal to
     * the label on numberKeyIds[i], which onClick relies on.
     */
    protected void setNumKeys() {
        if (shuffleNeeded) {
            List<String> list = Arrays.asList(digits);
            Collections.shuffle(list);
            digits = list.toArray(digits);
        }
        
        for (int i = 0; i < numberKeyIds.length; i++) {
            int key = numberKeyIds[i];
            ((Button) findViewById(key)).setText(digits[i]);
            findViewById(key).setOnClickListener(this);
        }
    }

    /**
     * Shuffles letters in place when needed, then labels each key; uppercase is applied only to
     * the label, and letters itself stays lowercase.
     */
    protected void setLetterKeys(boolean isUpper) {
        if (shuffleNeeded) {
            List<String> list = Arrays.asList(letters);
            Collections.shuffle(list);
            letters = list.toArray(letters);
        }
        
        // Letter keys get the touch listener here so ACTION_DOWN can show the preview.
        for (int i = 0; i < letterKeyIds.length; i++) {
            Button keyButton = (Button) findViewById(letterKeyIds[i]);
            if (isUpper) {
                keyButton.setText(letters[i].toUpperCase());
            } else {
                keyButton.setText(letters[i]);
            }
            keyButton.setOnClickListener(this);
            keyButton.setOnTouchListener(this);
        }
    }
    
    /**
     * The array passed in is symbolChars or extendedSymbolChars itself, so shuffling reorders that
     * static array in place, and onClick's lookup into the same array stays aligned with the
     * labels.
     */
    protected void setSymbolKeys(String[] symbols) {
        if (shuffleNeeded) {
            List<String> list = Arrays.asList(symbols);
            Collections.shuffle(list);
            symbols = list.toArray(symbols);
        }
        
        for (int i = 0; i < symbolKeyIds.length; i++) {
            Button button = (Button) findViewById(symbolKeyIds[i]);
            button.setText(symbols[i]);
            button.setOnClickListener(this);
            button.setOnTouchListener(this);
        }
    }

    /**
     * Type 0 is lowercase letters, 1 the digit pad (which also hides the common key row), 2 symbol
     * page 1 and 3 caps lock; exactly one of kb_num, kb_abc and kb_symbol is left visible.
     */
    private void setmKeyBoardType(int type) {
        switch (type) {
            case 0:
                mode = KeyboardMode.MODE_ABC_LOW;
                findViewById(R.id.kb_num).setVisibility(View.GONE);
                findViewById(R.id.kb_abc).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_symbol).setVisibility(View.GONE);
                findViewById(R.id.kb_commonkey).setVisibility(View.VISIBLE);
                // A custom lowercase background replaces the default selector and removes the
                // icon, so the drawable alone shows the state.
                if (this.lowercaseKeyBg != 0) {
                    setKeyBackground(findViewById(R.id.key_upper), lowercaseKeyBg);
                    ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(null);
                } else {
                    findViewById(R.id.key_upper).setBackgroundResource(R.drawable.dark_round_bg_selector);
                    ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.lowercase));
                }
                ((Button) findViewById(R.id.key_abc123)).setText(getResources().getString(R.string.safe_keyboard_key_num));
                updateLetterCase(false);
                setLetterKeys(false);
                break;
            // The digit pad hides kb_commonkey, so space, enter and the panel switch key are not
            // shown while in MODE_NUM.
            case 1:
                mode = KeyboardMode.MODE_NUM;
                findViewById(R.id.kb_num).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_abc).setVisibility(View.GONE);
                findViewById(R.id.kb_symbol).setVisibility(View.GONE);
                findViewById(R.id.kb_commonkey).setVisibility(View.GONE);
                setNumKeys();
                break;
            case 2:
                mode = KeyboardMode.MODE_CHR_1;
                findViewById(R.id.kb_num).setVisibility(View.GONE);
                findViewById(R.id.kb_abc).setVisibility(View.GONE);
                findViewById(R.id.kb_symbol).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_commonkey).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.key_symbol_2)).setText(getResources().getString(R.string.safe_keyboard_key_symbol));
                // Always opens on page 1, whichever page was shown last.
                setSymbolKeys(symbolChars);
                ((Button) findViewById(R.id.key_abc123)).setText(getResources().getString(R.string.safe_keyboard_key_abc));
                break;
            case 3:
                mode = KeyboardMode.MODE_ABC_UP;
                findViewById(R.id.kb_num).setVisibility(View.GONE);
                findViewById(R.id.kb_abc).setVisibility(View.VISIBLE);
                findViewById(R.id.kb_symbol).setVisibility(View.GONE);
                findViewById(R.id.kb_commonkey).setVisibility(View.VISIBLE);
                // Uses the default white selector and lock icon directly, without checking
                // uppercaseKeyBg.
                findViewById(R.id.key_upper).setBackgroundResource(R.drawable.white_round_bg_selector);
                ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.case_lock));
                setLetterKeys(true);
                ((Button) findViewById(R.id.key_abc123)).setText(getResources().getString(R.string.safe_keyboard_key_num));
                break;
        }
    }

    /**
     * Any letter mode goes to symbol page 1; any other mode goes to lowercase letters, so caps
     * lock is not kept across a round trip.
     */
    private void toggleAbcSymbol() {
        if (mode == KeyboardMode.MODE_ABC_UP || mode == KeyboardMode.MODE_ABC_LOW || mode == KeyboardMode.MODE_ABC_ONELETTERUP) {
            setmKeyBoardType(2);
        } else {
            setmKeyBoardType(0);
        }
    }
    /**
     * Set to true by a shift double tap just before toggleShift, so lowercase goes to caps lock
     * instead of one-letter uppercase.
     */
    private boolean shiftPending; // 大小写键盘锁定
    /**
     * Counts shift releases inside the 300 ms window opened by the first tap; the delayed runnable
     * in onTouch resets it to 0.
     */
    private int upperTapCount;
    /**
     * From lowercase it enters caps lock if shiftPending is set, otherwise one-letter uppercase;
     * from either uppercase mode it returns to lowercase; in symbol or digit modes it returns
     * early without relabelling keys.
     */
    private void toggleShift() {
        boolean isUpper = true;
        switch (mode) {
            case MODE_ABC_LOW:
                if (this.shiftPending) {
                    mode = KeyboardMode.MODE_ABC_UP;
                    if (uppercaseKeyBg != 0) {
                        setKeyBackground(findViewById(R.id.key_upper), uppercaseKeyBg);
                        ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(null);
                    } else {
                        findViewById(R.id.key_upper).setBackgroundResource(R.drawable.white_round_bg_selector);
                        ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.case_lock));
                    }
                } else {
                    mode = KeyboardMode.MODE_ABC_ONELETTERUP;
                    if (oneLetterUppercaseKeyBg != 0) {
                        setKeyBackground(findViewById(R.id.key_upper), oneLetterUppercaseKeyBg);
                        ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(null);
                    } else {
                        findViewById(R.id.key_upper).setBackgroundResource(R.drawable.white_round_bg_selector);
                        ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.keyboard_lowercase));
                    }
                }
                break;
            case MODE_ABC_UP:
            case MODE_ABC_ONELETTERUP:
                mode = KeyboardMode.MODE_ABC_LOW;
                if (lowercaseKeyBg != 0) {
                    setKeyBackground(findViewById(R.id.key_upper), lowercaseKeyBg);
                    ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(null);
                } else {
                    findViewById(R.id.key_upper).setBackgroundResource(R.drawable.dark_round_bg_selector);
                    ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.lowercase));
                }
                isUpper = false;
                break;
            default:
                return;
        }
        // Relabels the letter keys for the new case, keeping their current positions.
        updateLetterCase(isUpper);
    }
    /**
     * 设置键盘按键的背景
     *
     * @param button
     * @param customBackground ,传入背景图片ID
     */
    private void setKeyBackground(View button, int customBackground) {
        if (button != null) {
            if (customBackground != 0) {
                button.setBackgroundResource(customBackground);
            }
        }
    }
    /**
     * Reads letters in its current, possibly shuffled, order, so only case changes and no key
     * moves.
     */
    private void updateLetterCase(boolean isUpper) {
        for (int i = 0; i < letterKeyIds.length; i++) {
            String letter = letters[i];
            String displayLetter = isUpper ? letter.toUpperCase() : letter.toLowerCase();
            TextView letterTextView = (TextView) findViewById(letterKeyIds[i]);
            letterTextView.setText(displayLetter);
        }
    }

    @Override
    public void onClick(View view) {

        // Plays at full left and right volume, priority 0, no loop, normal rate.
        if (touchSoundOn) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
        
        final int id = view.getId();
        if (id == R.id.key_space) {
            passwordInput.setKeyBoard(" ");
        } 
        else if (id == R.id.key_del || id == R.id.key_abc_del || id == R.id.key_symbol_del) {
            passwordInput.deleteKey();
        } 
        else if (id == R.id.key_upper) {
            // 大小写切换在onTouch中处理
        } 
        else if (id == R.id.key_abc123) {
            toggleAbcSymbol();
        } else if (id == R.id.key_enter) {
            // Without braces the if covers only the closeWindow call; the else block handles every
            // non-zero finishMode.
            if (finishMode == 0)
                // 默认去关闭键盘
                passwordInput.closeWindow();
            else  {// 回调给业务层
                if (finishListener != null) {
                    finishListener.onFinishButtonClick();
                }
            }
        } else if (id == R.id.key_symbol_2) {
            // Passes the current mode, so a tap on page 1 goes to page 2 and a tap on page 2 goes
            // back to page 1.
            switchSymbolMode(mode);
        } else {
            // For character keys the index is found by a linear search of the current mode's id
            // array, and the character at the same index is sent. Example: in MODE_ABC_LOW without
            // shuffling, key_e is at index 2, so letters[2], "e", is sent.
            int resultIndex = -1;
            switch (mode) {
                case MODE_ABC_LOW:
                    for (int i = 0; i < letterKeyIds.length; i++) {
                        if (id == letterKeyIds[i]) {
                            resultIndex = i;
                        }
                    }
                    passwordInput.setKeyBoard(letters[resultIndex]);
                    break;
                case MODE_ABC_UP:
                    for (int i = 0; i < letterKeyIds.length; i++) {
                        if (id == letterKeyIds[i]) {
                            resultIndex = i;
                        }
                    }
                    // Letters are stored lowercase, so caps lock converts the character when
                    // sending it.
                    String letterUp = letters[resultIndex].toUpperCase();
                    passwordInput.setKeyBoard(letterUp);
                    break;
                case MODE_ABC_ONELETTERUP:
                    for (int i = 0; i < letterKeyIds.length; i++) {
                        if (id == letterKeyIds[i]) {
                            resultIndex = i;
                        }
                    }
                    // One-shot uppercase sends a single capital, then drops back to lowercase and
                    // restores the shift key's look and the lowercase labels.
                    String letterOneCharUp = letters[resultIndex].toUpperCase();
                    passwordInput.setKeyBoard(letterOneCharUp);
                    mode = KeyboardMode.MODE_ABC_LOW;
                    if (lowercaseKeyBg != 0) {
                        setKeyBackground(findViewById(R.id.key_upper), lowercaseKeyBg);
                        ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(null);
                    } else {
                        ((ImageView)findViewById(R.id.key_upper)).setImageDrawable(getResources().getDrawable(R.mipmap.lowercase));
                        findViewById(R.id.key_upper).setBackgroundResource(R.drawable.dark_round_bg_selector);
                    }
                    updateLetterCase(false);
                    break;
                case MODE_CHR_1:
                    for (int i = 0; i < symbolKeyIds.length; i++) {
                        if (id == symbolKeyIds[i]) {
                            resultIndex = i;
                        }
                    }
                    // Reads the same static array setSymbolKeys labelled from, so a shuffled
                    // layout still sends the shown character.
                    passwordInput.setKeyBoard(symbolChars[resultIndex]);
                    break;
                case MODE_CHR_2:
                    for (int i = 0; i < symbolKeyIds.length; i++) {
                        if (id == symbolKeyIds[i]) {
                            resultIndex = i;
                        }
                    }
                    passwordInput.setKeyBoard(extendedSymbolChars[resultIndex]);
                    break;
                case MODE_NUM:
                    for (int i = 0; i < numberKeyIds.length; i++) {
                        if (id == numberKeyIds[i]) {
                            resultIndex = i;
                        }
                    }
                    // Digits are looked up in the shuffled-in-place digits array, matching the
                    // labels set by setNumKeys.
                    passwordInput.setKeyBoard(digits[resultIndex]);
                    break;
            }
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        // Adds nothing beyond the superclass behaviour.
        super.onAttachedToWindow();
    }


	/**
	 * Sizes and places the preview bubble: width is the key width plus previewWidth, left margin
	 * is the key's on-screen x minus layoutWidth, and top margin is the row's top minus 19 dp from
	 * dp2px_HeightAdaptive. Example: a 90 px key at screen x 300 with layoutWidth 40 and
	 * previewWidth 80 gives a 170 px bubble at left margin 260.
	 */
	private void showPreview(int previewBackground, View rowLayout, int layoutWidth, final Button b, int previewWidth) {
		int[] location = new int[2];
		b.getLocationOnScreen(location);
		int xc = location[0];
		// previewText's layout params are cast to FrameLayout.LayoutParams, so its parent in the
		// keyboard layout must be a FrameLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewText.getLayoutParams();
		params.width = (b.getWidth() + previewWidth);
		previewText.setBackgroundResource(previewBackground);
		params.setMargins((xc - layoutWidth), rowLayout.getTop() - dp2px_HeightAdaptive(context, 19f), 0, 0);
		previewText.setLayoutParams(params);
	}


	/**
	 * Returns false at the end, so the platform still delivers the click and onClick does the
	 * actual input.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
        int viewId = v.getId();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN://按下
            	// The preview appears only when touchMode is 0.
            	if (touchMode==0) {
	                if (keyIds.contains(viewId)) {
	                    Button b = (Button) findViewById(v.getId());

	                    // Each key's tag names its row: "lay1" to "lay3" for letter rows and
	                    // "slay1" to "slay3" for symbol rows; the tag decides which id array to
	                    // search for the pressed key's container.
	                    if (b.getTag().equals("lay1") || b.getTag().equals("lay2") || b.getTag().equals("lay3")) {
	                        int index = 0;
	                        for (int i = 0; i < letterKeyIds.length; i++) {
	                            if (viewId == letterKeyIds[i]) {
	                                index = i;
	                            }
	                        }
	                        pressedLayout = (LinearLayout) findViewById(letterLayoutIds[index]);
	                    } else if (b.getTag().equals("slay1") || b.getTag().equals("slay2") || b.getTag().equals("slay3")) {
	                        int index = 0;
	                        for (int i = 0; i < symbolKeyIds.length; i++) {
	                            if (viewId == symbolKeyIds[i]) {
	                                index = i;
	                            }
	                        }
	                        pressedLayout = (LinearLayout) findViewById(symbolLayoutIds[index]);
	                    }
	                    final int centerOffset = (pressedLayout.getWidth() - previewText.getWidth()) / 2;

						// Each row has its own offsets; the first and last key of a row use the
						// left-edge and right-edge bubble backgrounds with different offsets, so
						// the bubble is drawn to one side of those keys instead of centred over
						// them.
						if (b.getTag().equals("lay1")) {
							if (viewId == R.id.key_q) {
								showPreview(R.mipmap.keyboard_pupbg_l,layout1,dp2px_WidthAdaptive(context, 3.1f),b,dp2px_WidthAdaptive(context, 32));
							} else if (viewId == R.id.key_p) {
								showPreview(R.mipmap.keyboard_pupbg_r,layout1,dp2px_WidthAdaptive(context, 28.5f),b,dp2px_WidthAdaptive(context, 32));
							} else {
								showPreview(R.mipmap.keyboard_pupbg,layout1,dp2px_WidthAdaptive(context, 16.5f),b,dp2px_WidthAdaptive(context, 33));
							}
						} else if (b.getTag().equals("lay2")) {
							if (viewId == R.id.key_a) {
								showPreview(R.mipmap.keyboard_pupbg_l,layout2,dp2px_WidthAdaptive(context, 3.5f),b,dp2px_WidthAdaptive(context, 35.5f));
							} else if (viewId == R.id.key_l) {
								showPreview(R.mipmap.keyboard_pupbg_r,layout2,dp2px_WidthAdaptive(context, 32.5f),b,dp2px_WidthAdaptive(context, 36.5f));
							} else {
								showPreview(R.mipmap.keyboard_pupbg,layout2,dp2px_WidthAdaptive(context, 16.5f),b,dp2px_WidthAdaptive(context, 33));
							}
						} else if (b.getTag().equals("lay3")) {
							// The third letter row has no edge-specific case, so all its keys use
							// the centred bubble with the same offsets.
							showPreview(R.mipmap.keyboard_pupbg,layout3,dp2px_WidthAdaptive(context, 18.5f),b,dp2px_WidthAdaptive(context, 37));
						} else if (b.getTag().equals("slay1")) {
							if (viewId == R.id.key_chr_11) {
								showPreview(R.mipmap.keyboard_pupbg_l,symbolLayout1,dp2px_WidthAdaptive(context, 4f),b,dp2px_WidthAdaptive(context, 33.2f));
							} else if (viewId == R.id.key_chr_1a) {
								showPreview(R.mipmap.keyboard_pupbg_r,symbolLayout1,dp2px_WidthAdaptive(context, 29.2f),b,dp2px_WidthAdaptive(context, 32.5f));
							} else {
								showPreview(R.mipmap.keyboard_pupbg,symbolLayout1,dp2px_WidthAdaptive(context, 16.2f),b,dp2px_WidthAdaptive(context, 32.5f));
							}
						} else if (b.getTag().equals("slay2")) {
							if (viewId == R.id.key_chr_21) {
								showPreview(R.mipmap.keyboard_pupbg_l,symbolLayout2,dp2px_WidthAdaptive(context, 3.2f),b,dp2px_WidthAdaptive(context, 32));
							} else if (viewId == R.id.key_chr_2a) {
								showPreview(R.mipmap.keyboard_pupbg_r,symbolLayout2,dp2px_WidthAdaptive(context, 29),b,dp2px_WidthAdaptive(context, 32));
							} else {
								showPreview(R.mipmap.keyboard_pupbg,symbolLayout2,dp2px_WidthAdaptive(context, 16.2f),b,dp2px_WidthAdaptive(context, 32.5f));
							}
						} else if (b.getTag().equals("slay3")) {
							showPreview(R.mipmap.keyboard_pupbg,symbolLayout3,dp2px_WidthAdaptive(context, 21f),b,dp2px_WidthAdaptive(context, 42));
						}
	                    // Shows the key's current label, so the preview follows case changes and
	                    // shuffled order.
	                    previewText.setText(b.getText());
	                    previewText.setTextColor(Color.BLACK);
	                    previewText.setVisibility(VISIBLE);
	                }
            	}
                break;
            case MotionEvent.ACTION_UP://松开
                if (viewId == R.id.key_upper) {
                    // In caps lock a single release goes straight back to lowercase with no timer.
                    if (mode == KeyboardMode.MODE_ABC_UP) {
                        toggleShift();
                    } else {
                        // Post-increment: the first release sees 0 and schedules a check after 300
                        // ms; a second release inside that window sees 1 and locks caps at once.
                        // Trace from lowercase: tap 1 sets count to 1, tap 2 sets shiftPending and
                        // enters MODE_ABC_UP, then the runnable finds MODE_ABC_UP, skips toggling
                        // and resets the count to 0.
                        switch (this.upperTapCount++) {
                            case 0:// 短时间内只点击一次
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // After a lone tap the mode is still not caps lock, so the
                                        // delayed toggle runs with shiftPending cleared: lowercase
                                        // becomes one-letter uppercase, and one-letter uppercase
                                        // returns to lowercase.
                                        if (mode != KeyboardMode.MODE_ABC_UP) {
                                            shiftPending = false;
                                            toggleShift();
                                        }
                                        upperTapCount = 0;
                                    }
                                }, 300);
                                break;
                            case 1:// 短时间双击
                                this.shiftPending = true;
                                toggleShift();
                                break;
                        }
                    }
                } else if (keyIds.contains(viewId)) {
                    // Releasing a letter or symbol key hides the preview whatever touchMode is.
                    previewText.setVisibility(GONE);
                }
                break;
            default:
                break;
        }
        return false;
    }


    // 调用方法

    /**
     * 设置键盘样式，定义了6中键盘样式，根据type对应来设置
     * @param type
     * @param typeSub 同type=0时使用
     * 1. 0表示小写字母键盘；1表示大写字母键盘；2表示数字符号键盘
     */
    protected void setKeyboardType(int type,int typeSub){
        // Type 0 with typeSub 0 gives lowercase, 1 caps lock and 2 symbol page 1; any other
        // typeSub changes nothing. Any non-zero type shows the digit pad. Example: (0, 1) calls
        // setmKeyBoardType(3).
        if (type == 0) {
            if (typeSub == 0) {
                setmKeyBoardType(0);
            } else if (typeSub == 1) {
                setmKeyBoardType(3);
            } else if (typeSub == 2) {
                setmKeyBoardType(2);
            }
        } else {
            setmKeyBoardType(1);
        }
    }
    /**
     * true乱序，false顺序
     * @param b
     */
    protected void setShuffleNeeded(boolean b){
        // Relabels the visible panel at once; in one-letter uppercase no branch matches, so the
        // new setting applies from the next panel change. Turning it off keeps the current order,
        // because earlier shuffles rewrote the static arrays.
        this.shuffleNeeded = b;
        if (mode == KeyboardMode.MODE_ABC_LOW) {
            setLetterKeys(false);
        } else if (mode == KeyboardMode.MODE_NUM) {
            setNumKeys();
        } else if (mode == KeyboardMode.MODE_CHR_1) {
            setSymbolKeys(symbolChars);
        } else if (mode == KeyboardMode.MODE_CHR_2) {
            setSymbolKeys(extendedSymbolChars);
        } else if (mode == KeyboardMode.MODE_ABC_UP) {
            setLetterKeys(true);
        }
    }
    /**
     * 设置字母和数字符号键盘按键的背景,0为默认
     * @param background
     */
    protected void setLetterAndSymbolKeyBg(int background){
        // A value of 0 is stored but leaves the current key backgrounds alone; otherwise all 51
        // letter and symbol keys get the drawable.
        this.letterSymbolKeyBg = background;
        if (background == 0) return;
        for (int i = 0; i < keyIds.size(); i++) {
            View key = findViewById(keyIds.get(i));
            key.setBackgroundResource(background);
        }
    }


    /**
     * 设置数字键盘的背景,0为默认
     * @param NumkeyBg
     */
    protected void setNumKeyBg(int NumkeyBg){
        // 0 leaves the digit key backgrounds unchanged.
        if (NumkeyBg == 0) return;
        for (int i = 0; i < numberKeyIds.length; i++) {
            findViewById(numberKeyIds[i]).setBackgroundResource(NumkeyBg);
        }
    }



    /**
     * 设置键盘是否开启触摸音效
     * @param isOn
     */
    protected void setTouchSoundOn(boolean isOn){
        // Only stores the flag; onClick checks it on each click.
        touchSoundOn = isOn;
    }

    /**
     * 设置数字键盘按键的字体颜色
     * @param Numtextcolor
     */
    protected void setNumKeyTextColor(int Numtextcolor){
        // The argument is a colour resource id resolved through getColor, not a packed colour
        // value; 0 is ignored.
        if (Numtextcolor == 0) return;
        for (int i = 0; i < numberKeyIds.length; i++) {
            ((Button) findViewById(numberKeyIds[i])).setTextColor(getResources().getColor(Numtextcolor));
        }
    }



    /**
     * 设置字母和数字符号键盘按键的字体颜色,0为默认
     * @param textColor
     */
    protected void setLetterAndSymbolKeyTextColor(int textColor){
        // Also takes a colour resource id, applied to all letter and symbol keys; 0 is stored and
        // nothing is restyled.
        this.letterSymbolKeyTextColor = textColor;
        if (textColor == 0) return;
        for (int i = 0; i < keyIds.size(); i++) {
            Button keyButton = (Button) findViewById(keyIds.get(i));
            keyButton.setTextColor(getResources().getColor(textColor));
        }
    }

    /**
     * 获取安全键盘的默认背景
     * @return
     */
    protected int getKeyBoardBg(){
        // Returns the last value passed to setKeyBoardBg, 0 if none was set.
        return keyBoardBg;
    }

    /**
     * 设置整个键盘的背景,0为默认
     * @param background
     */
    protected void setKeyBoardBg(int background){
        // Sets the same drawable on four containers, then gives the digit keys and the digit-pad
        // delete key transparent selectors so the new background shows through them; 0 is only
        // stored.
        this.keyBoardBg = background;
        if (background != 0) {
            findViewById(R.id.re1).setBackgroundResource(background);
            findViewById(R.id.rl_symbol).setBackgroundResource(background);
            findViewById(R.id.layoutNum).setBackgroundResource(background);
            findViewById(R.id.ll_keyboard_content).setBackgroundResource(background);

            // 修改数字键盘默认背景
            setNumKeyBg(R.drawable.transparent_num_key_bg_color_selector);

            // 删除键盘的背景色
            findViewById(R.id.key_del).setBackgroundResource(R.drawable.transparent_key_bg_color_selector);
        }
    }

    /**
     * 小写键盘的小写切换按键背景
     * @param lowercaseKeybg
     */
    protected void setLowercaseKeybg(int lowercaseKeybg){
        // Applied now and again whenever the keyboard returns to lowercase, in setmKeyBoardType,
        // toggleShift and the one-shot revert in onClick.
        this.lowercaseKeyBg = lowercaseKeybg;
        if (lowercaseKeybg != 0) {
            ((ImageView) findViewById(R.id.key_upper)).setImageDrawable(null);
            findViewById(R.id.key_upper).setBackgroundResource(lowercaseKeybg);
        }

    }

    /**
     * 大写键盘的大写切换按键背景
     * @param uppercaseKeybg
     */
    protected void setUppercaseKeybg(int uppercaseKeybg){
        // Read only by toggleShift when a double tap enters caps lock; setmKeyBoardType type 3
        // does not use it.
        this.uppercaseKeyBg = uppercaseKeybg;
    }
    /**
     * 大写键盘单次点击大写转小写按键背景
     * @param oneLetterUppercaseKeybg
     */
    protected void setOneLetterUppercaseKeybg(int oneLetterUppercaseKeybg){
        // Read by toggleShift when a single tap enters one-letter uppercase.
        this.oneLetterUppercaseKeyBg = oneLetterUppercaseKeybg;
    }

    /**
     * Clears the backgrounds of both letter and symbol delete keys and shows KeyBg as their image;
     * there is no 0 check, so KeyBg must be a drawable resource id.
     */
    protected void setLetterDeleteKeyBg(int KeyBg){
        findViewById(R.id.key_abc_del).setBackgroundResource(0);
        findViewById(R.id.key_symbol_del).setBackgroundResource(0);
        ((ImageView) findViewById(R.id.key_abc_del)).setImageDrawable(getResources().getDrawable(KeyBg));
        ((ImageView) findViewById(R.id.key_symbol_del)).setImageDrawable(getResources().getDrawable(KeyBg));
    }

    /**
     * Does the same for the digit-pad delete key only.
     */
    protected void setNumDeleteKeyBg(int KeyBg){
        findViewById(R.id.key_del).setBackgroundResource(0);
        ((ImageView) findViewById(R.id.key_del)).setImageDrawable(getResources().getDrawable(KeyBg));
    }



    /**
     * 设置确认键的类型：0：密码框绑定键盘默认类型；1：软键盘业务方自定义类型
     * @param type
     * @param text 可自定义确定按钮文字
     */
    public void setFinishButtonEventTag(int type, String text) {
        // Type 0 makes enter close through passwordInput; any other value calls the listener set
        // with setOnFinishButtonEvent, if one is set. A null text keeps the current label.
        this.finishMode = type;
        if (text != null) {
            ((Button) findViewById(R.id.key_enter)).setText(text);
        }
    }

    /**
     * 设置按键时候的触发按键样式
     * @param downType
     * downType = 0 时按下按键显示预览
     *
     */
    protected void setKeyboardBtDownProp(int downType){
        // Also resets the number key backgrounds and the letter and symbol text colour to black.
        // Custom values set earlier through setNumKeyBg or setLetterAndSymbolKeyTextColor are
        // overwritten, so those must be called after this.
        this.touchMode = downType;
        // Any non-zero downType turns off the ACTION_DOWN preview; the shift-key handling on
        // ACTION_UP runs either way.
        setNumKeyBg(R.drawable.key_bg_color_selector);
        setNumKeyTextColor(R.color.black);
        setLetterAndSymbolKeyTextColor(R.color.black);
    }

    /**
     * 设置键盘触摸音效的声音
     * @param touchMusic
     */
    protected void setTouchMusic(int touchMusic){
        // 0 keeps the current sound; otherwise the old sample is unloaded and soundId is replaced
        // by the id of the newly loaded resource.
        if (touchMusic == 0) return;
        soundPool.unload(soundId); // 卸载已加载的音频资源
        soundId = soundPool.load(this.context, touchMusic, 1);
    }
}
