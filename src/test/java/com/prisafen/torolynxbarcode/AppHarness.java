package com.prisafen.torolynxbarcode;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.prisafen.torolynxbarcode.api.ApiManager;
import com.prisafen.torolynxbarcode.api.WebService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.WebServiceStub;

/**
 * Runs the app from its manifest under Robolectric against the web-service stand-in, started anew
 * for each test, with the app's singletons cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected WebServiceStub server;

    @Before
    public void startServer() throws Exception {
        serve(new File("stubs/webservice/site.json"));
    }

    /** Serves the given site file in place of the one running. */
    protected void serve(File site) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = WebServiceStub.start(site);
        System.setProperty("api.rootUrl", server.rootUrl());
        clearStatic(WebService.class, "instance");
        clearStatic(ApiManager.class, "instance");
        clearStatic(LocalBroadcastManager.class, "mInstance");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next activity the app started, which must be of the given class. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("no " + type.getSimpleName() + " started", intent);
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Waits for an alert dialog to show and returns its message. */
    protected static String waitForAlert() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    protected static String string(int id) {
        return app().getString(id);
    }

    /** Logs in as the site's account and waits for the login to be accepted. */
    protected static void logInWithoutWaitingForSync() {
        final boolean[] valid = {false};
        WebService.getInstance().login2("crew", "field123", new WebService.TokenCheckCallback() {
            @Override
            public void onBoolean(Boolean isValid) {valid[0] = isValid;}

            @Override
            public void onResult(boolean authFailed, boolean networkError) {}
        });
        waitFor(() -> valid[0]);
    }

    /** Logs in as the site's account and waits for the forced sync to store the stations. */
    protected void logIn() {
        logInWithoutWaitingForSync();
        waitFor(() -> new com.prisafen.torolynxbarcode.Database.ModelObjects.Station().getAll().size() == 14
                && new com.prisafen.torolynxbarcode.Database.ModelObjects.Satellite().getAll().size() == 3);
    }

    protected static void setConnected(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
