/*
 * Walks the find-decoder screen through each outcome against the stub server: an invalid address,
 * an unknown one, a match that opens Replace with the old decoder's id, a rejected token that logs
 * out, a stopped server that times out, and lost connectivity that disables Done. Each step
 * depends on the state left by the one before it.
 */
package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import com.prisafen.torolynxbarcode.Activities.LoginActivity;
import com.prisafen.torolynxbarcode.Activities.OldDecoderActivity;
import com.prisafen.torolynxbarcode.Activities.ReplaceDecoderActivity;
import com.prisafen.torolynxbarcode.api.ApiManager;
import com.prisafen.torolynxbarcode.util.AppPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Find decoder looks the address up and opens Replace, or says why not. */
public class FindDecoderTest extends AppHarness {

    private Button done;
    private EditText field;

    /** Types the address, presses Done and returns the alert it shows. */
    private String find(String address) {
        field.setText(address);
        done.performClick();
        return waitForAlert();
    }

    @Test
    public void findsDecoderOrAlerts() {
        logIn();
        OldDecoderActivity activity = launch(OldDecoderActivity.class, null);
        field = activity.findViewById(R.id.old_decoder_field);
        done = activity.findViewById(R.id.old_decoder_done_button);
        assertTrue(done.isEnabled());
        // "xyz" is rejected as an invalid address, while "ABCDE" passes that check but is not
        // found on the server.
        assertEquals(string(R.string.global_decoder_invalid_address_message), find("xyz"));
        assertEquals(string(R.string.old_decoder_address_not_found_message), find("ABCDE"));

        field.setText("1A2B");
        done.performClick();
        // The lookup is asynchronous, so the test waits until some activity has been started
        // before inspecting it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(6699L, nextStarted(ReplaceDecoderActivity.class).getLongExtra("OldDecoder", 0));

        String token = AppPreferences.getToken();
        // A bad auth token should make the next lookup fail as unauthorized, clear the saved
        // token, show a toast and open login.
        ApiManager.setAuthToken("bad");
        done.performClick();
        waitFor(() -> AppPreferences.getToken() == null);
        assertEquals(string(R.string.global_unauthorized), ShadowToast.getTextOfLatestToast());
        nextStarted(LoginActivity.class);

        // The real token is restored first, so the next failure comes only from the stopped server
        // and shows the timeout message.
        ApiManager.setAuthToken(token);
        server.stop();
        assertEquals(string(R.string.global_timeout_message), find("1A2B"));

        setConnected(false);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // waitFor idles the looper, which lets the broadcast reach the screen and disable Done.
        waitFor(() -> !done.isEnabled());
    }
}
