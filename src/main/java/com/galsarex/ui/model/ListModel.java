package com.galsarex.ui.model;

import java.util.List;

import lombok.Getter;

/**
 * Records to show in a list dialog, with the columns' titles, tooltips (optional) and widths.
 */
@Getter
public class ListModel<T extends ArrayConvertable> {
    private final String title;
    private final List<T> records;
    private final String[] columns;
    private final String[] tooltips;
    private final int[] widths;

    public ListModel(String title, List<T> records, String[] columns, String[] tooltips, int[] widths) {
        this.title = title;
        this.records = records;
        this.columns = columns;
        this.tooltips = tooltips;
        this.widths = widths;
    }
}
