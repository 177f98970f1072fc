package de.ixvavan.soundeditorlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
