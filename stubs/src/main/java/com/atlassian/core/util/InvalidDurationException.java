// Stand-in for the failure to read a period.
package com.atlassian.core.util;

public class InvalidDurationException extends Exception {
    public InvalidDurationException(String message) {
        super(message);
    }
}
