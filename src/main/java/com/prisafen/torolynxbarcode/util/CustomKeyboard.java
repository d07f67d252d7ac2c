/*
 * Drives a KeyboardView from the layout in place of the system soft keyboard. The constructor
 * binds the view and its key listener and keeps the system keyboard hidden. bindEditText then
 * wires an EditText so that focus, clicks and touches show the given Keyboard layout and losing
 * focus hides it. Key presses are written into whichever plain EditText holds the window's focus,
 * at its selection start.
 */
package com.prisafen.torolynxbarcode.util;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomKeyboard {

    private Activity activity;
    private KeyboardView keyboardView;

    /**
     * Only onKey acts; presses, releases, text and swipes are ignored.
     */
    private KeyboardView.OnKeyboardActionListener keyActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onPress(int primaryCode) {

        }

        @Override
        public void onRelease(int primaryCode) {

        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            //get the focus edittext and set the keys
            View focus = activity.getWindow().getCurrentFocus();
            // The exact-class check also skips views whose class is a subclass of EditText, not
            // only non-text views.
            if (focus == null || focus.getClass() != EditText.class)
                return;

            EditText editText = (EditText) focus;
            Editable editable = editText.getText();
            // Both inserts and deletes act at the selection start; any selected range is left in
            // place.
            int start = editText.getSelectionStart();
            //cancel key hides the keyboard
            if (primaryCode == Keyboard.KEYCODE_CANCEL)
                hideKeyboard();
            //delete key
            else if (primaryCode == Keyboard.KEYCODE_DELETE){
                // Removes the one character before the cursor, so text AB with the cursor at 2
                // becomes A; at position 0 nothing is deleted.
                if (editable != null && start > 0)
                    editable.delete(start - 1, start);
            }
            //insert character
            else
                editable.insert(start, Character.toString((char) primaryCode));

        }

        @Override
        public void onText(CharSequence charSequence) {

        }

        @Override
        public void swipeLeft() {

        }

        @Override
        public void swipeRight() {

        }

        @Override
        public void swipeDown() {

        }

        @Override
        public void swipeUp() {

        }
    };

    public CustomKeyboard(Activity activity, int keyboardViewId){
        this.activity = activity;
        this.keyboardView = (KeyboardView) this.activity.findViewById(keyboardViewId);
        this.keyboardView.setPreviewEnabled(false);
        this.keyboardView.setOnKeyboardActionListener(keyActionListener);

        // Keeps the system soft keyboard from opening for this window, since the KeyboardView
        // takes its place.
        this.activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public boolean isKeyboardVisible(){
        return this.keyboardView.getVisibility() == View.VISIBLE;
    }

    public void showKeyboard(View view, Keyboard keyboard){
        this.keyboardView.setKeyboard(keyboard);
        this.keyboardView.setVisibility(View.VISIBLE);
        this.keyboardView.setEnabled(true);
        // With a view given, its window token is used to close any system keyboard that opened
        // anyway.
        if (view != null){
            InputMethodManager inputMethodManager = (InputMethodManager)
                    this.activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void hideKeyboard(){
        this.keyboardView.setVisibility(View.GONE);
        this.keyboardView.setEnabled(false);
        View focus = this.activity.getWindow().getCurrentFocus();
        if(focus != null && focus.getClass() == EditText.class){
            focus.clearFocus();
        }
    }

    public Keyboard createKeyboard(int xml){
        return new Keyboard(this.activity, xml);
    }

    public void bindEditText(int edittextId, final Keyboard keyboard){
        EditText text = (EditText) this.activity.findViewById(edittextId);
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus shows this field's layout; losing focus hides the keyboard.
                if (hasFocus)
                    showKeyboard(view, keyboard);
                else
                    hideKeyboard();
            }
        });
        // Handles a field that already has focus, where no focus change fires.
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(view, keyboard);
            }
        });
        text.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                EditText editText = (EditText) view;
                int inputType = editText.getInputType();
                // The input type is TYPE_NULL only while the touch is passed on, so the EditText
                // moves focus and cursor without opening the system keyboard; the original type is
                // then restored.
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(motionEvent);
                editText.setInputType(inputType);
                //move the cursor to the end of the text
                editText.setSelection(editText.getText().length());
                return true;
            }
        });
        // Adds the no-suggestions flag to the field's existing input type.
        text.setInputType(text.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }
}
