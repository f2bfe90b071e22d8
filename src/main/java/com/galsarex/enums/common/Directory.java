package com.galsarex.enums.common;

import java.io.File;

/**
 * The folders the program keeps under its own folder (the working directory it is started in).
 */
public enum Directory {
    WebPage("webpage"), Customize("customize"), Tmp("tmp"), Log("log");

    private final String name;

    Directory(String name) {
        this.name = name;
    }

    public File folder() {
        File folder = new File(System.getProperty("user.dir"), name);
        folder.mkdirs();
        return folder;
    }

    public String path() {
        return folder().getAbsolutePath();
    }
}
