package com.dortevia.autoredial;

/**
 * Static flags read at log time. debugEnabled starts false, so Logger writes nothing until
 * something sets it.
 */
public class Config {
    /* Enables debug logging. */
    public static boolean debugEnabled;
}
