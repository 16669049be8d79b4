package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: a failure of the SDK or its login.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
