package com.garvevo.chtrasschilat;

/**
 * App-wide singleton, created when the application first touches Holder.INSTANCE.
 */
public class SecondaryManager {

    static class Holder {
        static final SecondaryManager INSTANCE = new SecondaryManager();
    }
}
