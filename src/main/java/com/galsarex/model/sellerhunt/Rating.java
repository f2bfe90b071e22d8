package com.galsarex.model.sellerhunt;

import lombok.Data;

/**
 * Feedback rating over a period: the positive share in percent, the feedback count and the positive count.
 */
@Data
public class Rating {
    private float positive;
    private int count;
    private int positiveCount;
}
