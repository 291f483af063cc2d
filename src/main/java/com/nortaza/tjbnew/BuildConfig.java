package com.nortaza.tjbnew;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
