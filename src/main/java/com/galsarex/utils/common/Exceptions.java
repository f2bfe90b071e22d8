/*
 * Groups the program's unchecked business exceptions. BusinessException carries either a message
 * or a wrapped cause. The robot, authentication and customizing-read failures extend it, so
 * callers can catch them together or one by one.
 */
package com.galsarex.utils.common;

public class Exceptions {

    public static class BusinessException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public BusinessException(String message) {
            super(message);
        }

        public BusinessException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Amazon asked for a captcha or blocked the request as a robot's.
     */
    public static class RobotFoundException extends BusinessException {
        private static final long serialVersionUID = 1L;

        public RobotFoundException(String message) {
            super(message);
        }
    }

    /**
     * The sign-in was refused: a wrong e-mail or password.
     */
    public static class AuthenticationFailException extends BusinessException {
        private static final long serialVersionUID = 1L;

        public AuthenticationFailException(String message) {
            super(message);
        }
    }

    public static class CustomizingReadException extends BusinessException {
        private static final long serialVersionUID = 1L;

        /**
         * The cause is attached through initCause after super(message), because BusinessException
         * offers no constructor that takes both.
         */
        public CustomizingReadException(String message, Throwable cause) {
            super(message);
            initCause(cause);
        }
    }
}
