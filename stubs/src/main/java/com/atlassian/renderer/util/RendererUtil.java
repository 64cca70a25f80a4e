// Stand-in for Confluence's renderer helpers: strips basic wiki markup from a text.
package com.atlassian.renderer.util;

public class RendererUtil {
    public static String stripBasicMarkup(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("\\{[^}]*\\}", "")
                .replaceAll("(?m)^h[1-6]\\.\\s*", "")
                .replaceAll("\\[([^|\\]]*)\\|[^\\]]*\\]", "$1")
                .replaceAll("\\[([^\\]]*)\\]", "$1")
                .replaceAll("([*_+^~])(\\S|\\S.*?\\S)\\1", "$2");
    }
}
