package com.garvevo.chtrasschilat;

/**
 * App-wide singleton, created when the application first touches Holder.INSTANCE.
 */
public class PrimaryManager {

    static class Holder {
        static final PrimaryManager INSTANCE = new PrimaryManager();
    }
}
