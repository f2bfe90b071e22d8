package com.galsarex.model.distribution;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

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
            int a = i < mine.length ? Integer.parseInt(mine[i].replaceAll("\\D", "0")) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i].replaceAll("\\D", "0")) : 0;
            if (a != b) return Integer.compare(a, b);
        }
        return 0;
    }
}
