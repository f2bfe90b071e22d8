/*
 * Holds a dotted version number, trimmed on construction, and orders versions part by part
 * numerically rather than as text.
 */
package com.galsarex.model.distribution;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * A published version of a program: numbers such as 1.2.3.
 */
@Data
@NoArgsConstructor
public class Version implements Comparable<Version> {
    private String number;

    public Version(String number) {
        this.number = StringUtils.trim(number);
    }

    public String abbrev() {
        return "v" + number;
    }

    @Override
    public int compareTo(Version other) {
        String[] mine = StringUtils.split(number, "."), theirs = StringUtils.split(other.number, ".");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            // A part keeps only its leading digits and a missing part counts as 0, so 1.10 sorts
            // after 1.9, 2.0-beta equals 2.0 and 1.2 equals 1.2.0.
            int a = i < mine.length ? NumberUtils.toInt(mine[i].replaceAll("\\D.*", "")) : 0;
            int b = i < theirs.length ? NumberUtils.toInt(theirs[i].replaceAll("\\D.*", "")) : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }
}
