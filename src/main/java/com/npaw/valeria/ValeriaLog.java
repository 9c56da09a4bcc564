package com.npaw.valeria;

import android.util.Log;

import java.util.List;

/**
 * The library's log. Each message goes to android.util.Log under one tag when its level is
 * enabled. The level is read from the system property valeria.log.level or, without it, from the
 * environment variable VALERIA_LOG_LEVEL: verbose, debug, info, warn or error. Info is the
 * default.
 */
public class ValeriaLog {

    private static final String TAG = "Valeria";

    private static final List<String> LEVELS = List.of("verbose", "debug", "info", "warn", "error");

    private static int level = Log.INFO;

    /**
     * Applies the level named by the system property, or else by the environment variable. A
     * missing or unknown name gives the default.
     */
    public static void checkAndApplySystemProperty() {
        String name = System.getProperty("valeria.log.level", System.getenv("VALERIA_LOG_LEVEL"));
        int index = name == null ? -1 : LEVELS.indexOf(name.trim().toLowerCase());
        level = index < 0 ? Log.INFO : Log.VERBOSE + index;
    }

    public static void v(String message) {
        if (level <= Log.VERBOSE) Log.v(TAG, message);
    }

    public static void d(String message) {
        if (level <= Log.DEBUG) Log.d(TAG, message);
    }

    public static void i(String message) {
        if (level <= Log.INFO) Log.i(TAG, message);
    }

    public static void w(String message) {
        if (level <= Log.WARN) Log.w(TAG, message);
    }

    public static void e(String message) {
        if (level <= Log.ERROR) Log.e(TAG, message);
    }
}
