package com.garvevo.chtrasschilat;

/**
 * Start-up work the application runs between its two singletons. This app has none left to do.
 */
public class StartupInitializer {

    static void initialize() {
    }
}
