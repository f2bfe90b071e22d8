package com.galsarex.enums.common;

/**
 * Properties files shipped with the code.
 */
public enum Config {
    JDBC("jdbc.properties");

    private final String resource;

    Config(String resource) {
        this.resource = resource;
    }

    public String resource() {
        return resource;
    }
}
