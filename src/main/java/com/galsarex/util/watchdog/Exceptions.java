package com.galsarex.util.watchdog;

public class Exceptions {

    /**
     * Chrome gave up on a page that redirected too many times.
     */
    public static class RedirectTooManyTimesException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
