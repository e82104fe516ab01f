package selmeno.apps.comics;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
