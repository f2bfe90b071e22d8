package com.galsarex.common;

/**
 * The programs of the suite: the title, the name of the autostart entry and the key of its versions.
 */
public enum Application {
    WatchDog("WatchDog");

    private final String title;

    Application(String title) {
        this.title = title;
    }

    public String title() {
        return title;
    }
}
