package com.zendetor.appbackuprestore;

/**
 * Build constants (the Maven build has one flavour, a debug build).
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
