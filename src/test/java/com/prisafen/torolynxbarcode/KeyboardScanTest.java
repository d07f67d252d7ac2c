/*
 * Drives NewDecoderActivity's on-screen keyboard and its barcode scan flow under Robolectric, with
 * no real input method or camera. The first test takes the keyboard's action listener by
 * reflection and feeds key codes straight into it. It checks which layout each focused field gets,
 * how keys edit at the cursor, and how Back hides the keyboard before it closes the screen. The
 * second test sends each scan through the scan helper, which fakes the capture screen's result. It
 * then checks which results reach the address field and that a refused one raises its alert only
 * after the main looper has moved on a full second.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.prisafen.torolynxbarcode.Activities.NewDecoderActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The custom keyboard edits the focused field, and a scan fills the address. */
public class KeyboardScanTest extends AppHarness {

    @Test
    public void keyboardEditsFocusedFieldAndBackHidesItFirst() {
        NewDecoderActivity activity = launch(NewDecoderActivity.class, null);
        EditText address = activity.findViewById(R.id.new_decoder_field);
        KeyboardView keyboard = activity.findViewById(R.id.custom_keyboard_view);
        // This is the listener the activity installed, so calling onKey here runs the same
        // handling as a tap on a real key.
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
        assertEquals(View.GONE, keyboard.getVisibility());

        activity.findViewById(R.id.new_decoder_station1_field).requestFocus();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        assertEquals(12, keyboard.getKeyboard().getKeys().size());
        address.requestFocus();
        // Station fields get a 12-key layout and the address field an 18-key one, so the key count
        // tells which layout is loaded.
        assertEquals(18, keyboard.getKeyboard().getKeys().size());

        keys.onKey('A', null);
        keys.onKey('1', null);
        address.setSelection(0);
        // Keys insert at the cursor: with "A1" typed and the cursor moved to 0, F lands first,
        // giving "FA1" with the cursor at 1.
        keys.onKey('F', null);
        assertEquals("FA1", address.getText().toString());
        // Delete removes the character before the cursor. The first press drops F and leaves the
        // cursor at 0, so the second has nothing to remove and "A1" stays.
        keys.onKey(Keyboard.KEYCODE_DELETE, null);
        keys.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("A1", address.getText().toString());

        keys.onKey(Keyboard.KEYCODE_CANCEL, null);
        assertEquals(View.GONE, keyboard.getVisibility());
        address.performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Back is used up while the keyboard shows; only a second press, with the keyboard hidden,
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, keyboard.getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanFillsAddressOrAlertsAfterASecond() {
        NewDecoderActivity activity = launch(NewDecoderActivity.class, null);
        EditText address = activity.findViewById(R.id.new_decoder_field);
        // A six-character scan lands without its first character, while the four-character one
        // below lands whole.
        scan(activity, "1A2B3C");
        assertEquals("A2B3C", address.getText().toString());
        scan(activity, "BEEF");
        assertEquals("BEEF", address.getText().toString());

        scan(activity, "ab12");
        // The alert for the lowercase scan is posted one second late: 999 ms of looper time shows
        // nothing, the next millisecond brings it, and the field keeps the last good address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(string(R.string.global_decoder_invalid_address_message), waitForAlert());
        assertEquals("BEEF", address.getText().toString());
    }

    private static void scan(NewDecoderActivity activity, String value) {
        EditText address = activity.findViewById(R.id.new_decoder_field);
        ((ViewGroup) address.getParent()).getChildAt(1).performClick();
        // Pressing the address field's second sibling must start CaptureActivity for a result;
        // receiveResult then answers that same intent with RESULT_OK and the value under
        // SCAN_RESULT, as the capture screen would.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", value));
    }
}
