package com.galsarex.enums.common;

import com.galsarex.model.watchdog.MonitorParam;

import java.io.File;

/**
 * A file of the user's settings in the Customize folder.
 */
public class Customize {

    public static final Customize WatchDog = new Customize("WatchDog.json", "WatchDog configuration", MonitorParam.class);
    /**
     * A flag file: when present, the program runs in debug mode.
     */
    public static final Customize Debug = new Customize("Debug", "Debug flag", null);

    private final String fileName;
    private final String desc;
    private final Class<?> type;

    public Customize(String fileName, String desc, Class<?> type) {
        this.fileName = fileName;
        this.desc = desc;
        this.type = type;
    }

    public File file() {
        return new File(Directory.Customize.path(), fileName);
    }

    public boolean exist() {
        return file().exists();
    }

    public String desc() {
        return desc;
    }

    public Class<?> type() {
        return type;
    }
}
