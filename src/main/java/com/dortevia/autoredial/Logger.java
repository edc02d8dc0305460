package com.dortevia.autoredial;

import android.util.Log;

/**
 * Simple logger that writes only when debug logging is enabled,
 * prefixing each message with the calling file and method.
 */
public class Logger {
    public static final void e(String log) {
        if (Config.debugEnabled) {
            Log.e("AutoRedial", buildMessage(log));
        }
    }

    public static final void d2(String log) {
        if (Config.debugEnabled) {
            Log.d("AutoRedial", buildMessage(log));
        }
    }

    public static final void v(String log) {
        if (Config.debugEnabled) {
            Log.v("AutoRedial", buildMessage(log));
        }
    }

    public static String buildMessage(String msg) {
        // Frame 4 is the code that called e, d2 or v. Calling buildMessage directly, or through
        // any other wrapper, reports the wrong frame.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        String clazzName = caller.getFileName().replace(".java", "");
        return "[" + clazzName + "::" + caller.getMethodName() + "]" + msg;
    }
}
