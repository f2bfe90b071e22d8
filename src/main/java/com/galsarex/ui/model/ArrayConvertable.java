package com.galsarex.ui.model;

/**
 * A record shown as a table row.
 */
public interface ArrayConvertable {
    Object[] toArray();
}
