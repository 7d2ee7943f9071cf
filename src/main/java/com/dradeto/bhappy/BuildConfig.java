package com.dradeto.bhappy;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
