// Stand-in for the failure of a wiki macro.
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(String message) {
        super(message);
    }
}
