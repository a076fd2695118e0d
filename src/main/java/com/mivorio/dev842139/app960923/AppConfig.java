package com.mivorio.dev842139.app960923;

/**
 * Application-wide configuration, set up once when the application starts. The app reads no
 * setting of its own, so there is nothing to load.
 */
public final class AppConfig {
    private AppConfig() {
    }

    static void init() {
    }
}
