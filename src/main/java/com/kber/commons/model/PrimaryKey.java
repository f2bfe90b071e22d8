package com.kber.commons.model;

/**
 * A record that DBManager keeps under its primary key.
 */
public abstract class PrimaryKey {
    public abstract String getPK();
}
