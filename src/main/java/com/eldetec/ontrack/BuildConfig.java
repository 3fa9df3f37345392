package com.eldetec.ontrack;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
