// Stand-in for the failure of a Confluence macro.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
    public MacroExecutionException(String message) {
        super(message);
    }
}
