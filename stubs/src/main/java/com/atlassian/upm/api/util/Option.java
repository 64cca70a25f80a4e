// Stand-in for the plug-in manager's optional value.
package com.atlassian.upm.api.util;

public class Option<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> option(T value) {
        return new Option<T>(value);
    }

    public boolean isDefined() {
        return value != null;
    }

    /**
     * Gives null when empty, where the real Option throws.
     */
    public T get() {
        return value;
    }
}
