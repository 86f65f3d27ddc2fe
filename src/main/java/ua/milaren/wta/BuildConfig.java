package ua.milaren.wta;

/**
 * Android's build generates this class; setupDebugs reads DEBUG by reflection. This is a release
 * build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
