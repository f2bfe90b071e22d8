/*
 * Holds counts of positive, neutral and negative feedback, with Lombok accessors.
 */
package com.mailman.model.feedback;

import lombok.Data;

@Data
public class FeedbackCount {
    private int positive;
    private int neutral;
    private int negative;
}
