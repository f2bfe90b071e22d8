package com.mailman.model.common;

import lombok.Data;

/**
 * The answer of the company's web API: a return code, a message and the data as text.
 */
@Data
public class WebApiResult {
    private String code;
    private String message;
    private String data;
}
