package com.garvevo.chtrasschilat;

/**
 * The status a SHOUTcast server gives on its /7.html page.
 */
class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    private final String title;
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    ShoutcastInfo(String title) {
        this.title = title;
    }

    /**
     * The one shared instance that stands for no info; callers compare by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    String getTitle() {
        return title;
    }
}
