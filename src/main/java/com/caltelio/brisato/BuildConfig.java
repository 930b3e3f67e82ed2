package com.caltelio.brisato;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
