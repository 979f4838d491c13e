/*
 * Installs, at application start, a process-wide handler for uncaught exceptions. The handler
 * wraps each crash in an Error whose message carries Build.FINGERPRINT and passes it to the
 * handler that was the default before. onCreate saves that earlier handler first, because the
 * wrapper forwards to it.
 */
package com.belrelio.blocky_roads;

import android.os.Build;

import androidx.multidex.MultiDexApplication;

public class BlockyRoadsApplication extends MultiDexApplication {
    private Thread.UncaughtExceptionHandler androidDefaultUEH;

    private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable exception) {
            String fingerprint_error = "Fingerprint: " + Build.FINGERPRINT;
            //
            // Wrap the crash in an error carrying the device fingerprint
            // and pass it on to the default handler
            //
            Error error = new Error(fingerprint_error, exception);
            // Empties the wrapper's own trace, so the report shows only the original exception's
            // trace as the cause.
            error.setStackTrace(new StackTraceElement[0]);
            androidDefaultUEH.uncaughtException(thread, error);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
