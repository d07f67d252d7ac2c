package com.bitsuites.util;

import android.os.Handler;
import android.os.Looper;

public class Consts {

    /**
     * Runs the callback on the main thread once the delay in milliseconds has passed.
     */
    public static void UIDelay(long delayMillis, final UIDelayCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onDelayFinished();
            }
        }, delayMillis);
    }

    public interface UIDelayCallback {
        void onDelayFinished();
    }
}
